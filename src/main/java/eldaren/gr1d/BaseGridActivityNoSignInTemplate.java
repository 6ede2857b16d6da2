/*
 * Base activity that, each time it starts, shows a blocking loading dialog, plays menu music and
 * pulls the locally stored user's stats and then their haxs from the grid server, saving both
 * through UserManager. The work runs as AsyncTasks linked by overridable hooks: GetUserStats hands
 * its result to onUserStatsRetrieved, which launches GetUserHaxs, whose result goes to
 * onUserHaxsRetrieved and then onEverythingIsLocalSync, which hides the dialog. UpdateUserStats,
 * GiveHaxToUser and CheckNewLogs are not started by this class, but their results feed back into
 * the same hooks. All tasks share one lazily created dialog field.
 */
package eldaren.gr1d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.example.games.basegameutils.BaseGameActivity;

import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This is the template for base Activities that don't use SignIn within GooglePlay Services</p>
 */
public class BaseGridActivityNoSignInTemplate extends BaseGameActivity {

    AlertDialog diagNotLoggedIn;
    /**
     * Null until the first showAnimatedDialog call; after that the same Dialog instance is reused
     * for every show and dismiss.
     */
    Dialog mAnimatedLoadingDialog = null;
    /**
     * Set by CheckNewLogs to whether the server reported new logs; it keeps its previous value
     * when that check fails.
     */
    public Boolean mNewLogs=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basegridactivitytemplate);

    }

    /**
     * Runs on every return to the foreground and also when onUserStatsUpdated calls it directly,
     * so each of those starts a full resync with the dialog up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //Show the loading animation indefinitely until stopped.
        showAnimatedDialog();

        //Start the bg music in loop.
        MusicManager.start(this, MusicManager.MUSIC_MENU,true);

        //Fetch the user stats from the server.
        new GetUserStats().execute(new ServerUtils());
    }



    @Override
    protected void onPause() {
        super.onPause();

        // Pausing here keeps the menu music from playing while the activity is in the background;
        // onResume starts it again.
        MusicManager.pause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing before the activity's window goes away keeps Android from reporting a leaked
        // window for a dialog that is still showing.
        dismissAnimatedDialog();
    }


    /**
     * Both sign-in callbacks are empty because this activity never starts a sign-in; its sync is
     * driven from onStart instead.
     */
    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
    }


    /**
     * Default failure handler reached from the error branches of GetUserStats, UpdateUserStats,
     * GetUserHaxs and GiveHaxToUser; subclasses can override it.
     */
    protected void onServerError(){
        //TODO: change this with the real stuff to be done.
        Toast.makeText(this,"Oops there was a problem :(", Toast.LENGTH_SHORT).show();
    }



    //////
    //   USERSTATS SYNC
    /////


    /**
     * <p> This will be finished when we know what data have to pull/push here.</p>
     * <p> Returned value/data type to be checked, and how to handle errors.</p>
     */
    protected class GetUserStats extends AsyncTask<ServerUtils, Long, JSONObject> {
        JSONObject userStats = null;
        /**
         * Set only when the server call returns null or its reply cannot be parsed; AsyncTask
         * makes this write from doInBackground visible in onPostExecute on the UI thread.
         */
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(ServerUtils... params) {
            JSONObject jsstats = null;
            // With an empty local ID no request is sent and the task returns null without flagging
            // an error, so onUserStatsRetrieved receives null.
            String userid = UserManager.getInstance().getLocalUserID(BaseGridActivityNoSignInTemplate.this);
            if(!"".equals(userid)){
                // For user ID "u1" the request body is {"user_id":"u1"}.
                JSONObject soutput = params[0].gridServerFunction("getorinituserdata", "{\"user_id\":\""+userid+"\"}");
                try {
                    if(soutput!=null) {
                        // The "response" member is turned into text and parsed again, so it must
                        // hold a JSON object; anything else throws JSONException and marks the
                        // task as errored.
                        jsstats = new JSONObject(soutput.get("response").toString());
                    }else{
                        errored = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
            return jsstats;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // The dialog has to be closed here, because GetUserHaxs, which would otherwise close
            // it, is never started on this path.
            if(errored){
                //We just dont update anything...
                dismissAnimatedDialog();
                onServerError();
            }else {
                // On success the dialog stays up; it is closed only at the end of the haxs fetch.
                userStats = jsonObject;
                onUserStatsRetrieved(userStats);
            }
        }

    }

    /**
     * Stores the stats, then continues the chain with the haxs fetch; an override that skips super
     * ends the chain with the dialog still showing.
     */
    protected void onUserStatsRetrieved(JSONObject userstats){
        //Called when the userstats get retrieved from the server
        UserManager.getInstance().updateLocalUserstats(this,userstats);
        new GetUserHaxs().execute(new ServerUtils());
    }


    /**
     * <p> This will be finished when we know what data have to pull/push here.</p>
     * <p> Returned value/data type to be checked, and how to handle errors.</p>
     */
    protected class UpdateUserStats extends AsyncTask<ServerUtils, Long, Boolean> {
        JSONObject userStats = null;
        Boolean errored = false;

        /**
         * The object passed here is both what is sent and what is stored locally once the server
         * confirms it.
         */
        public UpdateUserStats(JSONObject userstats){
            userStats = userstats;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {
            // The stats are embedded as raw JSON, e.g. {"userdata":{"a":1}}; userStats must be
            // non-null or toString throws.
            JSONObject soutput = params[0].gridServerFunction("updateuserdata", "{\"userdata\":"+userStats.toString()+"}");
            Boolean response = false;
            try {
                if(soutput!=null) {
                    // Only the exact text "true" counts as success; any other reply returns false
                    // without setting errored, and onPostExecute still treats that as a failure.
                    if(soutput.get("response").toString().equals("true")) response=true;
                }else{
                    errored=true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errored=true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            dismissAnimatedDialog(); //Hide the animated icon.

            // Both checks are needed: a null server reply sets errored, while a reply other than
            // "true" only leaves success false.
            if(success && !errored){
                //Notify the user
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BaseGridActivityNoSignInTemplate.this, getString(R.string.textUserDataUpdated), Toast.LENGTH_SHORT).show();
                    }
                });
                // The sent object is stored, not a server echo; onUserStatsUpdated then reruns
                // onStart, which fetches stats and haxs again.
                UserManager.getInstance().updateLocalUserstats(BaseGridActivityNoSignInTemplate.this,userStats);
                onUserStatsUpdated();
            }else{
                onServerError();
            }

        }
    }


    /**
     * Calling onStart directly shows the dialog again, calls MusicManager.start again and launches
     * a fresh GetUserStats.
     */
    protected void onUserStatsUpdated(){
        //Simply restarts everything.
        onStart();
    }



    ///////////
    //HAXS STUFF

    protected class GetUserHaxs extends AsyncTask<ServerUtils, Long, JSONArray> {
        JSONArray userHaxs = null;
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When reached from onUserStatsRetrieved the dialog is already showing, so
            // showAnimatedDialog leaves it as it is.
            showAnimatedDialog();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray jshaxs = null;

            String userid = UserManager.getInstance().getLocalUserID(BaseGridActivityNoSignInTemplate.this);
            if(!"".equals(userid)){
                JSONObject soutput = params[0].gridServerFunction("getuserhaxs", "{\"user_id\":\""+userid+"\"}");
                try {
                    if(soutput!=null) {

                        // A literal "false" reply returns null without flagging an error, so
                        // onUserHaxsRetrieved skips the local update but still finishes the sync.
                        if(soutput.get("response").toString().equals("false")){
                            return null;
                        }
                        jshaxs = new JSONArray(soutput.get("response").toString());
                    }else{
                        errored=true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored =true;
                }
            }
            return jshaxs;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            // Closed before the branch so both outcomes hide the dialog; onEverythingIsLocalSync
            // dismisses it again, which has no further effect.
            dismissAnimatedDialog();

            if(errored){
                onServerError();
            }else {

                userHaxs = jsonArray;
                onUserHaxsRetrieved(userHaxs);
            }
        }

    }

    /**
     * Called onPostExecute after getting the Hax array from server. If the server answers "false", passes null.
     * @param haxslist The user's Haxs, or null if not retrieved.
     */
    public void onUserHaxsRetrieved(JSONArray haxslist){
        // A null list leaves UserManager untouched; the sync finishes either way.
        if(haxslist!=null) UserManager.getInstance().updateLocalUserHaxs(this, haxslist);
        onEverythingIsLocalSync();
    }

    /**
     * Last hook of the sync chain; an override that does not dismiss the dialog leaves it on
     * screen, since it cannot be cancelled.
     */
    public void onEverythingIsLocalSync(){
        //Called once everything has been synced with the server.

        dismissAnimatedDialog();
    }



    /**
     * Asks the server to give a hax to the user ID passed to the constructor; unlike the fetch
     * tasks it does not read the local user ID.
     */
    protected class GiveHaxToUser extends AsyncTask<ServerUtils, Long, Hax> {
        boolean success = false;
        String userid="";
        int haxid= HaxsManager.getInstance().ID_HAX_NONE;

        public GiveHaxToUser(String userid, int haxid){
            this.userid = userid;
            this.haxid = haxid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected Hax doInBackground(ServerUtils... params) {
            Hax haxgiven=null;

            // With an empty user ID the request is skipped, success stays false, and onPostExecute
            // calls onServerError.
            if(!"".equals(userid)){
                Log.e("GIVING HAXXXX","User:"+userid+", hax:"+Integer.toString(haxid));

                // For user "u1" and hax 5 the body is {"user_id":"u1", "hax_id":5}, with the hax
                // ID as an unquoted number.
                JSONObject soutput = params[0].gridServerFunction("givehaxtouser", "{\"user_id\":\""+userid+"\", \"hax_id\":"+haxid+"}");
                try {
                    if(soutput!=null) {
                        Log.e(">OutputGotHax",soutput.get("response").toString());
                        // Only a "true" reply sets success and builds the hax through HaxsManager
                        // on the background thread; a null server reply sets no flag, so success
                        // stays false.
                        if(soutput.get("response").toString().equals("true")){
                            success=true;
                            haxgiven = HaxsManager.getInstance().getHax(haxid,BaseGridActivityNoSignInTemplate.this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return haxgiven;
        }

        @Override
        protected void onPostExecute(Hax haxgiven) {
            super.onPostExecute(haxgiven);

            dismissAnimatedDialog();

            if(success){
                onHaxObtained(haxgiven);
            }else{
                onServerError();
            }
        }

    }

    /**
     * For HaxID 5 the toast reads "Obtained hax5"; the haxs list is then fetched again, which
     * reshows the dialog and ends in onEverythingIsLocalSync.
     */
    public void onHaxObtained(Hax hax){
        Toast.makeText(this,"Obtained hax"+Integer.toString(hax.HaxID),Toast.LENGTH_SHORT).show();
        new GetUserHaxs().execute(new ServerUtils());
    }



    ///////
    //Logs:


    /**
     * <p>Connects to the server to know if the user has to fetch some new logs from the server.</p>
     */
    protected class CheckNewLogs extends AsyncTask<ServerUtils, Long, Boolean> {
        String userid;
        Boolean errored = false;

        public CheckNewLogs(String user_id){
            userid=user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {
            // Any reply other than the exact text "true" is reported as no new logs.
            JSONObject soutput = params[0].gridServerFunction("checkNewLogs", "{\"user_id\":\""+userid+"\"}");
            Boolean response = false;
            try {
                if(soutput!=null) {
                    if(soutput.get("response").toString().equals("true")){
                        response= true;
                    }
                    else{
                        response = false;
                    }
                }else{
                    errored=true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errored=true;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Boolean newlogs) {
            super.onPostExecute(newlogs);

            // On failure mNewLogs keeps its value and no hook is called, so the dialog is not
            // dismissed on this path.
            if(!errored) {
                mNewLogs=newlogs;
                onEverythingIsLocalSync();
            }else{
                //Now i just ignore any error above - and continue everything as normal.
                //TODO: make it re-connect maybe after try after some seconds, or manually, etc.
            }
        }
    }

    //TODO: method to pull new Logs
    //TODO: method to push new Logs
    //TODO: link such methods in a Log manager class?





    ////////DIALOGS


    //Creates the loading dialog once, and shows it if it isn't already showing.
    public void showAnimatedDialog() {
        // The dialog is built once; later calls only show it when it is hidden, so back-to-back
        // tasks do not open a second dialog.
        if (mAnimatedLoadingDialog == null) {
            mAnimatedLoadingDialog = new Dialog(this);
            // requestFeature must run before setContentView, because Android throws if a window
            // feature is requested after content has been added.
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout)
                    getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            // A transparent window background leaves only the animated image from loading_dialog
            // visible.
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            // The ImageView in loading_dialog must hold an AnimationDrawable, or this cast throws
            // ClassCastException.
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
            // Not cancelable, so the back button cannot close it; only dismissAnimatedDialog does.
            mAnimatedLoadingDialog.setCancelable(false);

            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The animation starts when the dialog appears, so it runs once the dialog's
                    // window is on screen.
                    animation.start();
                }
            });

        }
        if (!mAnimatedLoadingDialog.isShowing()) {
            mAnimatedLoadingDialog.show();
        }
    }

    public void dismissAnimatedDialog() {
        // Does nothing if the dialog was never built; the instance is kept for the next show.
        if (mAnimatedLoadingDialog != null) {
            mAnimatedLoadingDialog.dismiss();
        }
    }

}
