/*
 * Shows the player's inbox of gifts, messages, battle and duel notices in a list, and lets them
 * claim gifts or watch replays. On start a loading dialog appears and GetLogData fetches new
 * entries from the server. onLogDataRetrieved appends them to the array kept under "userlogs" in
 * shared preferences, turns each entry into a MyLog row and shows the rows newest first through
 * ItemAdapter. Stored order (oldest first) and shown order (newest first) are opposite, and
 * removeLogItem flips the rows back when it rewrites the stored array. Claiming a gift runs
 * GiveRewardsToUser and, when a hax was given, GetUserHaxs, with the same loading dialog open
 * until one of them ends.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsActivity extends Activity {
    /**
     * Created empty in onCreate and filled in onLogDataRetrieved; GiveRewardsToUser and the replay
     * buttons remove rows through it.
     */
    public ItemAdapter mAdapter;

    /**
     * JSON entries currently on screen, in stored order (oldest first); stays null when nothing is
     * stored and the server sent nothing, which shows the "no new messages" text.
     */
    public JSONArray showinglogs = null;

    /**
     * Chosen from the entry's keys in onLogDataRetrieved; it picks the row icon, whether the
     * delete button shows and what the click dialog offers.
     */
    public enum LogType {
        MESSAGE,
        GIFT,
        BATTLE,
        DUEL
    }

    /**
     * One list row: the text shown plus the raw JSON entry, which is kept so removeLogItem can
     * write it back to storage and the click dialog can read its fields.
     */
    public class MyLog {
        private int icon;
        private String text;
        private String subtext;
        private JSONObject jslogobject;
        private LogType type;

        public MyLog() {}

        public MyLog(int icon, String text,String subtext, JSONObject jsobject, LogType type) {
            super();
            this.icon = icon;
            this.text = text;
            this.subtext = subtext;
            this.jslogobject = jsobject;
            this.type = type;
        }
    }

    /**
     * Binds MyLog rows to layout_log_item views; items is null until setItems is called, and the
     * adapter is attached to the ListView only after that call.
     */
    public class ItemAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<MyLog> items;

        public ItemAdapter(Context context, ArrayList<MyLog> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_log_item, parent, false);
            }

            ImageView  icon    = (ImageView) v.findViewById(R.id.logicon);
            TextView   text    = (TextView)  v.findViewById(R.id.logtext);
            TextView   subtext = (TextView)  v.findViewById(R.id.logsubtext);
            MyLog logdata = items.get(position);
            icon.setImageResource(logdata.icon);
            text.setText(logdata.text);
            subtext.setText(logdata.subtext);
            // Gifts get no delete button, so a gift row can only leave the list by being claimed.
            if(logdata.type == LogType.BATTLE || logdata.type == LogType.MESSAGE || logdata.type == LogType.DUEL)
                v.findViewById(R.id.button_delete_log).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.button_delete_log).setVisibility(View.GONE);

            final ImageView deleteb = (ImageView) v.findViewById(R.id.button_delete_log);
            deleteb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per bind, so a recycled view's listener always points
                    // at the row it was last bound to.
                    removeLogItem(position);
                }
            });

            return v;
        }

        public void setItems(ArrayList<MyLog> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Removes the row, then rebuilds the stored array by walking the rows from last to first,
         * turning newest-first display order back into oldest-first stored order, and commits it.
         * Only entries that produced a row are written back, so stored entries matching no LogType
         * are not kept.
         */
        public void removeLogItem(int position){
            items.remove(position);
            showinglogs = new JSONArray(new ArrayList());
            for (int i=items.size()-1; i>=0; i--) {
                showinglogs.put(items.get(i).jslogobject);
            }
            SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userlogs", showinglogs.toString());
            editor.commit();
            // mAdapter is this same adapter, so the list redraws from the shortened items.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        // Null items are safe here because the adapter is not attached to the ListView until
        // onLogDataRetrieved calls setItems.
        mAdapter = new ItemAdapter(this, null);

    }

    /**
     * Runs each time the activity becomes visible, so the list is fetched again after returning
     * from another screen; the dialog shown here is dismissed by onLogDataRetrieved or
     * onServerError.
     */
    protected void onStart(){
        super.onStart();
        showAnimatedDialog();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
        new GetLogData().execute(new ServerUtils());
    }

    protected void onPause() {
        super.onPause();
        MusicManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    public Dialog mAnimatedLoadingDialog = null;
    /**
     * Fetches new log entries in the background and reports the result on the UI thread through
     * onLogDataRetrieved or onServerError.
     */
    protected class GetLogData extends AsyncTask<ServerUtils, Long, JSONArray> {

        JSONArray logdata = null;
        /**
         * Separates a failure from a null result that just means "no new logs", since both return
         * null.
         */
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray jslogs = null;
            String userid ="";
            try {
                // On a JSONException userid stays empty and the task reports an error.
                userid = UserManager.getInstance().getUserstatsFromLocal(LogsActivity.this).getString("UserID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!("".equals(userid))){
                // Sends the user id as a JSON body to the "getLogs" server function.
                JSONObject soutput = params[0].gridServerFunction("getLogs", "{\"user_id\":\"" + userid + "\"}");
                try {
                    if(soutput != null) {
                        // A "false" response means nothing new: the result is null but errored
                        // stays false, so only the stored logs are shown.
                        if (soutput.get("response").toString().equals("false")) {
                            jslogs = null;
                        } else {
                            // Any other response is parsed as a JSON array of entries; a parse
                            // failure lands in the catch and counts as an error.
                            jslogs = new JSONArray(soutput.get("response").toString());
                        }
                    }else{
                        errored = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }else{
                errored = true;
            }
            return jslogs;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            logdata = jsonArray;
            if(!errored){
                onLogDataRetrieved(logdata);
            }else{
                onServerError();
            }
        }
    }
    /**
     * Merges the fetched entries into storage, sets showinglogs, and rebuilds the list and its
     * click handling.
     */
    public void onLogDataRetrieved(JSONArray logdata){
        showinglogs = null;
        SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
        String oldlogs = sp.getString("userlogs", "");

        if(logdata != null){
            JSONArray destinationLogs = null;
            try {
                // An empty stored string means nothing has been saved yet, so the merge starts
                // from an empty array.
                if (!oldlogs.equals("")) {
                    destinationLogs = new JSONArray(oldlogs);
                }else{
                    destinationLogs = new JSONArray();
                }
                // New entries go after the stored ones, which keeps the stored array oldest first.
                for(int i=0; i<logdata.length(); i++) {
                    destinationLogs.put(logdata.getJSONObject(i));
                }
            } catch (JSONException e) { e.printStackTrace(); }
            String newlogs = "";
            // If the stored text fails to parse, destinationLogs stays null, so an empty string is
            // committed and showinglogs stays null; a failure partway through the loop still keeps
            // the entries added so far.
            if(destinationLogs !=null){ newlogs = destinationLogs.toString(); showinglogs = destinationLogs; }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userlogs", newlogs);
            editor.commit();
        }else {
            // No new entries: show what is stored, or leave showinglogs null if nothing is stored.
            if (!oldlogs.equals("")) {
                try {
                    showinglogs = new JSONArray(oldlogs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        dismissAnimatedDialog();

        // Null only when nothing could be loaded; a non-null but empty array hides the text and
        // shows an empty list.
        if (showinglogs == null){
            findViewById(R.id.nonewmessagestxt).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.nonewmessagestxt).setVisibility(View.INVISIBLE);
            ArrayList<MyLog> logitems = new ArrayList<MyLog>();

            int gifticon = R.drawable.gifticon;
            int messageicon = R.drawable.messageicon;
            int combaticon = R.drawable.attackedicon;
            int duelicon = R.drawable.dueledicon;
            for(int i=0; i<showinglogs.length(); i++) {
                try {
                    JSONObject tmpjsonobject = showinglogs.getJSONObject(i);
                    // Entries with a RewardID are gifts or plain messages; which one depends on
                    // whether they carry anything.
                    if(tmpjsonobject.has("RewardID")){
                        // Called only for its check: if "Message" is missing it throws, and the
                        // catch below skips the whole entry.
                        tmpjsonobject.getString("Message"); //It will not be shown in the menu
                        int bytes = tmpjsonobject.getInt("CoinsAmount");
                        int pixels = tmpjsonobject.getInt("SpecialCoinsAmount");
                        String hax = "";
                        boolean withgift = false;
                        // isNull is true both for an absent key and for a JSON null, so either one
                        // means no hax.
                        if (!tmpjsonobject.isNull("HaxID")) {
                            hax = HaxsManager.getInstance().getHax(tmpjsonobject.getInt("HaxID"), LogsActivity.this).Name;
                        }
                        String subtext = "";
                        // Example: 50 bytes, 0 pixels and a hax named X give "Bytes:50     " then,
                        // as 50 + 0 > 0, a newline, then "HAX:X".
                        if (bytes > 0){ subtext = subtext.concat("Bytes:" + Integer.toString(bytes) + "     "); withgift=true;}
                        if (pixels > 0){subtext = subtext.concat("Pixels:" + Integer.toString(pixels)); withgift=true;}
                        if (!hax.equals("")){
                            if(bytes+pixels > 0)
                                subtext = subtext.concat("\n");
                            subtext = subtext.concat("HAX:" + hax);
                            withgift=true;
                        }
                        // With no bytes, pixels or hax the entry is shown as a plain message with
                        // an empty subtext.
                        if (withgift)
                            logitems.add(new MyLog(gifticon, "New gift!", subtext, tmpjsonobject, LogType.GIFT));
                        else
                            logitems.add(new MyLog(messageicon, "New message!", subtext, tmpjsonobject, LogType.MESSAGE));
                    }else if(tmpjsonobject.has("attackerid") && !(tmpjsonobject.has("isduel"))){
                        // Attack entries without an isduel key are battles; the subtext reads "by
                        // <attackername>" with the attack date on the next line.
                        logitems.add(new MyLog(combaticon, "You've been attacked!", "by "+ tmpjsonobject.getString("attackername")+"\n"+tmpjsonobject.getString("attackdate"), tmpjsonobject, LogType.BATTLE));
                    }else if(tmpjsonobject.has("isduel")){
                        // Any entry with isduel is a duel, whether or not it also has attackerid;
                        // entries matching none of the branches get no row.
                        logitems.add(new MyLog(duelicon, "Duel! you've been challenged", "by "+ tmpjsonobject.getString("attackername")+"\n"+tmpjsonobject.getString("attackdate"), tmpjsonobject, LogType.DUEL));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final ListView listView = (ListView) findViewById(R.id.listView);
            // Rows were built oldest first; reversing puts the newest on top, which is the order
            // removeLogItem expects when rewriting storage.
            Collections.reverse(logitems);
            mAdapter.setItems(logitems);
            listView.setAdapter(mAdapter);

            // Each click opens a dialog built from layout_log_item_clicked, with buttons set up
            // for the row's LogType.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final MyLog itemclicked = (MyLog) parent.getAdapter().getItem(position);
                    try {
                        final JSONObject logclicked = itemclicked.jslogobject;
                        if (logclicked != null) {
                            LayoutInflater li = LayoutInflater.from(LogsActivity.this);
                            View promptView = li.inflate(R.layout.layout_log_item_clicked, null);
                            final AlertDialog alertD = new AlertDialog.Builder(LogsActivity.this).create();

                            // Every case shares the same layout and hides or relabels its
                            // sections; any exception while filling it is caught below and the
                            // dialog is not shown.
                            switch (itemclicked.type) {
                                case GIFT:
                                    ((TextView) promptView.findViewById(R.id.message_textview)).setText(logclicked.getString("Message"));
                                    if (!logclicked.isNull("HaxID")) {
                                        Hax hax = HaxsManager.getInstance().getHax(logclicked.getInt("HaxID"), LogsActivity.this);
                                        // The hax image is scaled to 300 by 300 pixels without
                                        // filtering before it is shown.
                                        Bitmap bitmap = HaxsManager.getInstance().getHaxBitmap(logclicked.getInt("HaxID"), LogsActivity.this);
                                        ((ImageView) promptView.findViewById(R.id.gifthaximage)).setImageBitmap(Bitmap.createScaledBitmap(bitmap, 300, 300, false));
                                        ((TextView) promptView.findViewById(R.id.gifthaxnametext)).setText(hax.Name);
                                    }
                                    // Bytes and pixels lines are filled only when positive;
                                    // otherwise the layout's default text stays.
                                    if (logclicked.getInt("CoinsAmount") > 0)
                                        ((TextView) promptView.findViewById(R.id.giftbytestext)).setText(logclicked.getString("CoinsAmount") + " BYTES");
                                    if (logclicked.getInt("SpecialCoinsAmount") > 0)
                                        ((TextView) promptView.findViewById(R.id.giftpixelstext)).setText(logclicked.getString("SpecialCoinsAmount") + " PIXELS");

                                    Button buttonok = (Button) promptView.findViewById(R.id.buttonok);
                                    Button buttoncancel = (Button) promptView.findViewById(R.id.buttoncancel);
                                    // Gifts have a single claim button; the dialog can still be
                                    // closed because it is cancelable.
                                    buttonok.setText("CLAIM GIFT");
                                    buttoncancel.setVisibility(View.GONE);

                                    buttonok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                String userid = UserManager.getInstance().getUserstatsFromLocal(LogsActivity.this).getString("UserID");
                                                // ID_HAX_NONE tells GiveRewardsToUser to skip the
                                                // server hax step.
                                                int haxid = HaxsManager.getInstance().ID_HAX_NONE;
                                                if (!logclicked.isNull("HaxID")) {
                                                    haxid = logclicked.getInt("HaxID");
                                                }
                                                int bytes = logclicked.getInt("CoinsAmount");
                                                int pixels = logclicked.getInt("SpecialCoinsAmount");
                                                // position is the clicked row, removed only after
                                                // the server confirms the rewards.
                                                new GiveRewardsToUser(userid, haxid, bytes, pixels, position).execute(new ServerUtils());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The claim dialog closes at once; the loading dialog
                                            // from the task's onPreExecute covers the wait.
                                            alertD.dismiss();
                                        }
                                    });

                                    break;
                                case MESSAGE:
                                    ((TextView) promptView.findViewById(R.id.message_textview)).setText(logclicked.getString("Message"));
                                    // Plain messages show only their text, with no gift section
                                    // and no buttons.
                                    promptView.findViewById(R.id.giftslinear).setVisibility(View.GONE);
                                    promptView.findViewById(R.id.buttonslinear).setVisibility(View.GONE);
                                    break;
                                case BATTLE:

                                    ((TextView) promptView.findViewById(R.id.message_textview)).setText(itemclicked.text + "\n" + itemclicked.subtext);
                                    promptView.findViewById(R.id.giftslinear).setVisibility(View.GONE);

                                    Button buttonoka = (Button) promptView.findViewById(R.id.buttonok);
                                    Button buttoncancela = (Button) promptView.findViewById(R.id.buttoncancel);
                                    buttonoka.setText("WATCH REPLAY");
                                    buttoncancela.setText("CANCEL");

                                    buttonoka.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertD.dismiss();
                                            // The entry is removed and storage rewritten before
                                            // the replay starts, so a watched replay leaves the
                                            // list.
                                            mAdapter.removeLogItem(position);
                                            Intent intent = new Intent(LogsActivity.this, CombatVisualizationActivity.class);
                                            intent.putExtra("Battledata", logclicked.toString());
                                            // The full stored entry is passed as the battle data,
                                            // with REPLAY marking it as a replay of an attack.
                                            intent.putExtra("battletype", AttackActivity.BattleType.REPLAY);
                                            startActivity(intent);
                                            // This screen closes, so coming back means creating it
                                            // again and loading the list anew.
                                            finish();
                                        }
                                    });
                                    buttoncancela.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertD.dismiss();
                                        }
                                    });

                                    break;
                                case DUEL:
                                    ((TextView) promptView.findViewById(R.id.message_textview)).setText(itemclicked.text + "\n" + itemclicked.subtext);
                                    promptView.findViewById(R.id.giftslinear).setVisibility(View.GONE);

                                    Button buttonok2 = (Button) promptView.findViewById(R.id.buttonok);
                                    Button buttoncancel2 = (Button) promptView.findViewById(R.id.buttoncancel);
                                    buttonok2.setText("WATCH REPLAY");
                                    buttoncancel2.setText("CANCEL");

                                    buttonok2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertD.dismiss();
                                            mAdapter.removeLogItem(position);
                                            Intent intent = new Intent(LogsActivity.this, CombatVisualizationActivity.class);
                                            intent.putExtra("Battledata", logclicked.toString());
                                            // Same as the battle case, but REPLAYDUEL marks the
                                            // data as a duel replay.
                                            intent.putExtra("battletype", AttackActivity.BattleType.REPLAYDUEL);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    buttoncancel2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertD.dismiss();
                                        }
                                    });

                                    break;
                            }
                            // Every type can be closed by tapping outside or going back, including
                            // gifts, which have no cancel button.
                            alertD.setCancelable(true);
                            alertD.setView(promptView);
                            alertD.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Takes view clicks through onBackPressed, so both ways back set the music flag.
     */
    public void onclickbackbutton(View v){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets MusicManager's continue flag as the activity closes.
        MusicManager.setcontinueMusic(true);
        finish();
    }


    /**
     * Builds the loading dialog once and reuses it; it is called from onStart and from
     * GiveRewardsToUser before the server call.
     */
    public void showAnimatedDialog() {
        if(mAnimatedLoadingDialog == null) {
            mAnimatedLoadingDialog = new Dialog(this);
            // requestFeature must come before setContentView, or the window throws.
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(layout);
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView image = (ImageView) layout.findViewById(R.id.loading);
            // The loading image's drawable must be an AnimationDrawable, or this cast throws.
            final AnimationDrawable loadingAnimation = (AnimationDrawable) image.getDrawable();

            // Not cancelable, so the user cannot dismiss it; only dismissAnimatedDialog closes it.
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The animation starts when the dialog is shown, once its window exists.
                    loadingAnimation.start();
                }
            });
        }
        // Skips show when already visible, so calls that overlap do not stack dialogs.
        if(!mAnimatedLoadingDialog.isShowing())
            mAnimatedLoadingDialog.show();
    }

    public void dismissAnimatedDialog(){
        // Safe to call before the dialog was ever built.
        if(mAnimatedLoadingDialog != null)
            mAnimatedLoadingDialog.dismiss();
    }

    /**
     * Common failure path for every task here: ends the loading state and shows the default error
     * text.
     */
    public void onServerError(){
        dismissAnimatedDialog();
        Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();

    }

    // ------------------------------------------------------------------------
    //HGREF: ----------------------Function:[onHaxObtained(Hax hax)]----------------
    //HGDESC:        Logic executed on the UI thread once the server confirms
    //               we have received a hax. Here we take care of both system 
    //               ui messaging and updating the user info/hax list.
    // ------------------------------------------------------------------------
    public void onHaxObtained(Hax hax){
        // After a hax is confirmed, the user's hax list is fetched again so the local copy matches
        // the server.
        new GetUserHaxs().execute(new ServerUtils());
    }
    /**
     * Called with null after a reward with no hax, or when the hax list response was "false";
     * local haxes are updated only for a real array, and the toast shows either way.
     */
    public void onUserHaxsRetrieved(JSONArray userhaxs){
        if(userhaxs != null) {
            UserManager.getInstance().updateLocalUserHaxs(this, userhaxs);
        }
        dismissAnimatedDialog();
        Toast.makeText(this, "Gift received!", Toast.LENGTH_SHORT).show();
    }
    /**
     * Fetches the user's hax list; uses the same response rules as GetLogData.
     */
    protected class GetUserHaxs extends AsyncTask<ServerUtils, Long, JSONArray> {

        JSONArray userHaxs = null;
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray jshaxs = null;
            String userid ="";
            try {
                userid = UserManager.getInstance().getUserstatsFromLocal(LogsActivity.this).getString("UserID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike GetLogData, an empty user id is not marked as an error, so the task returns
            // null and the user still sees "Gift received!".
            if(!("".equals(userid))){
                JSONObject soutput = params[0].gridServerFunction("getuserhaxs", "{\"user_id\":\"" + userid + "\"}");
                try {
                    if(soutput != null) {
                        if (soutput.get("response").toString().equals("false")) {
                            jshaxs = null;
                        } else {
                            jshaxs = new JSONArray(soutput.get("response").toString());
                        }
                    }else{
                        errored = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
            return jshaxs;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            // On error the loading dialog closes with the error toast instead of the gift toast.
            if(errored){
                onServerError();
            }else{
                onUserHaxsRetrieved(jsonArray);
            }
        }
    }
    // ------------------------------------------------------------------------
    //HGREF: ----------------------Object: [GiveRewardsToUser]--------------------
    //HGDESC:          Async-task for informing the server an user has received
    //                 a hax. To confirm a hax has been sent start by passing a 
    //                 valid user-id and a valid hax-id into the class. 
    // ------------------------------------------------------------------------
    protected class GiveRewardsToUser extends AsyncTask<ServerUtils, Long, Hax> {
        /**
         * Final result of the whole claim: set by the hax step, then replaced by the result of the
         * bytes and pixels step if that step runs.
         */
        boolean success = false;
        // You must initialize these values by passing them through the 
        // class constructor.
        String userid = "";

        int bytes = 0 ;
        int pixels = 0; //Obtained from logs menu

        /**
         * Stays ID_HAX_NONE when the gift has no hax, which skips the server hax call.
         */
        int haxid = HaxsManager.getInstance().ID_HAX_NONE;
        JSONObject newUserstats = null;
        int position; //The gift's row, removed once the rewards are given

        public GiveRewardsToUser(String userid, int haxid, int bytes, int pixels, int position) {
            this.userid = userid;
            this.haxid = haxid;
            this.newUserstats = null;
            this.position = position;

            this.bytes = bytes;
            this.pixels = pixels;
        }

        // Method executed on the UI thread before starting this async-task.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the non-cancelable loading dialog, which stays up until onUserHaxsRetrieved or
            // onServerError.
            showAnimatedDialog();
        }

        @Override
        protected Hax doInBackground(ServerUtils... params) {
            Hax haxgiven = null;
            if (!("".equals(userid))) { // IF user id is valid.
                if(haxid != HaxsManager.getInstance().ID_HAX_NONE){ //New hax received

                    // hax_id is sent as a JSON number, user_id as a string.
                    JSONObject soutput = params[0].gridServerFunction("givehaxtouser", "{\"user_id\":\"" + userid + "\", \"hax_id\":" + haxid + "}");
                    if (soutput != null) {
                        try {
                            // Logs the raw hax response at error level under the tag
                            // ">OutputGotHax".
                            Log.e(">OutputGotHax", soutput.get("response").toString());
                            if (soutput.get("response").toString().equals("true")) { //Sending hax to server was successful.
                                this.success = true;
                                haxgiven = HaxsManager.getInstance().getHax(haxid, LogsActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            this.success = false;
                        }
                    } else {
                        this.success = false;
                    }
                }

                // Coins are added only if there are some and either the hax call succeeded or
                // there was no hax. Example: no hax, 0 bytes and 0 pixels skips both steps,
                // success stays false and onPostExecute reports a server error.
                if((bytes > 0 || pixels > 0) && (success || haxid == HaxsManager.getInstance().ID_HAX_NONE)){//New pixels and bytes obtained
                    try {
                        newUserstats = UserManager.getInstance().getUserstatsFromLocal(LogsActivity.this);
                        // Example: stored Coins 100 plus a 50-byte gift gives 150; pixels are
                        // added to SpecialCoins the same way.
                        int newbytes = newUserstats.getInt("Coins") + bytes;
                        int newpixels = newUserstats.getInt("SpecialCoins") + pixels;
                        newUserstats.put("Coins", newbytes);
                        newUserstats.put("SpecialCoins", newpixels);
                        // The whole updated stats object is sent as "userdata" to the server.
                        JSONObject soutput2 = params[0].gridServerFunction("updateuserdata", "{\"userdata\":" + newUserstats.toString() + "}");
                        if (soutput2 != null) {
                            // Replaces the hax step's result, so a confirmed hax followed by a
                            // failed stats update still ends as a failure.
                            this.success = soutput2.get("response").toString().equals("true");
                        }else{
                            this.success = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.success = false;
                    }
                }
            }
            return haxgiven;
        }

        // Method executed on the UI thread once this async-task ends.
        @Override
        protected void onPostExecute(Hax haxgiven) {
            super.onPostExecute(haxgiven);
            // On success the gift row is removed and storage rewritten, the local stats updated if
            // coins changed, then the hax list is refreshed or the gift toast shown at once.
            if(success){
                mAdapter.removeLogItem(position);
                if(newUserstats != null)
                    UserManager.getInstance().updateLocalUserstats(LogsActivity.this, newUserstats);
                if(haxgiven != null){
                    onHaxObtained(haxgiven);
                }else {
                    onUserHaxsRetrieved(null);
                }
            }else{
                // On failure the gift row stays in the list so it can be claimed again.
                onServerError();
            }
        }
    }
}
