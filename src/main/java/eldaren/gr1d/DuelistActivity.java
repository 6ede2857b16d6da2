/*
 * Fetches a ranking of players from the game server, shows it as a list and lets the user start a
 * duel against a chosen entry. On each start it reads the local user's stats and the grid number
 * from the intent, builds an empty adapter and runs GetRankingsData in the background. The result
 * passes through onRankingDataRetrieved and updateViews into ItemAdapter. Tapping a row opens a
 * popup whose item runs CreateDuelBattle, and a successful battle goes to onDuelBattleCreated,
 * which opens the combat screen. Both tasks share one loading dialog, shown in onPreExecute and
 * dismissed when their results arrive.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuelistActivity extends Activity {

    /**
     * Local user stats, reloaded on every onStart and read each time a popup item is clicked, so a
     * duel uses the stats current at that moment.
     */
    private JSONObject mAttackerStats = null;
    /**
     * Battle object last returned by the server, forwarded to the combat screen as a string extra.
     */
    JSONObject mBattledata = null;
    /**
     * Created lazily by showAnimatedDialog and reused by both background tasks, so the activity
     * holds at most one loading dialog.
     */
    Dialog mAnimatedLoadingDialog = null;
    public JSONArray mRankingData = null;
    /**
     * Grid number sent as attackgrid; it stays 1 only when the intent carries no extras at all.
     */
    public int mGridselected = 1;

    /**
     * Replaced on every onStart with an adapter whose list is null; it must get a list through
     * setItems before a ListView asks it for a count, which updateViews ensures by calling
     * setItems before setAdapter.
     */
    public ItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duelist);
    }

    public void onclickbackbutton(View v) {
        onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
        mAttackerStats = UserManager.getInstance().getUserstatsFromLocal(this);

        // Bundle.getInt returns 0 when the key is missing, so extras without "Gridselected" change
        // the grid from 1 to 0.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if(b != null){
            mGridselected = b.getInt("Gridselected");
        }

        mAdapter = new ItemAdapter(this, null);
        // Because this runs in onStart, coming back to the screen fetches the ranking again and
        // rebuilds the list.
        new GetRankingsData().execute(new ServerUtils());
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        // Dismissing here keeps the loading dialog from staying attached to a window that is going
        // away.
        dismissAnimatedDialog();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        // MusicManager is flagged before AttackActivity starts, and finish() removes this screen
        // so that back does not return to it.
        MusicManager.setcontinueMusic(true);
        Intent intent = new Intent(this, AttackActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called only from CreateDuelBattle.onPostExecute on success; the activity finishes, so
     * leaving the combat screen does not land back on this list.
     */
    public void onDuelBattleCreated(JSONObject battledata) {
        mBattledata = battledata;
        Log.e("BATTLEDATADUEL", mBattledata.toString());

        Intent intent = new Intent(this, CombatVisualizationActivity.class);
        intent.putExtra("Battledata", mBattledata.toString());
        intent.putExtra("battletype", AttackActivity.BattleType.DUEL);
        startActivity(intent);
        finish();
    }

    /**
     * One list row; rank is the 1-based position in the server array, assigned in updateViews, not
     * a field the server sends.
     */
    public class RankItem {

        public String userid;
        public int rank;
        public String username;
        public int elo;

        public RankItem(String userid, int rankpos,  String name, int elop) {
            this.userid = userid;
            this.rank = rankpos;
            this.username = name;
            this.elo = elop;
        }
    }

    public class ItemAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<RankItem> items;

        public ItemAdapter(Context context, ArrayList<RankItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Throws if no list has been set, which is why updateViews sets the items before
            // attaching the adapter.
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
        public View getView (final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The ListView passes recycled rows back as convertView, so the layout is inflated
            // only when no row can be reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_ranking_item, parent, false);
            }

            final RelativeLayout itembutton = (RelativeLayout) v.findViewById(R.id.ranking_item_button);

            TextView textnum = (TextView) v.findViewById(R.id.ranknum);
            TextView textname = (TextView) v.findViewById(R.id.rankname);
            TextView textpoints = (TextView) v.findViewById(R.id.rankpoints);

            final RankItem rankdata = items.get(position);

            textnum.setText(Integer.toString(rankdata.rank));
            textname.setText(rankdata.username);
            textpoints.setText(Integer.toString(rankdata.elo));

            // A new listener is set on every bind, so a recycled row always attacks the user now
            // shown in it and not the one it held before.
            itembutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, itembutton);
                    popup.getMenuInflater().inflate(R.menu.popupduel, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        // Any item in the popupduel menu starts the duel; which item was clicked
                        // is not checked.
                        public boolean onMenuItemClick(MenuItem item) {
                            // Attack!
                            new CreateDuelBattle(mAttackerStats, mGridselected, rankdata.userid).execute(new ServerUtils());
                            return true;
                        }
                    });

                    popup.show();
                }
            });

            return v;
        }

        public void setItems(ArrayList<RankItem> items) {
            this.items = items;
            // Tells the attached ListView to redraw with the new list.
            notifyDataSetChanged();
        }

    }

    private void onRankingDataRetrieved(JSONArray rankingdatajson) {
        // The dialog is dismissed before either branch; a null array means the fetch failed and
        // only a toast is shown.
        dismissAnimatedDialog();
        if(rankingdatajson != null) {
            mRankingData = rankingdatajson;
            updateViews();
        } else {
            Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one RankItem per array element, with rank = index + 1, so the first element gets rank
     * 1. A missing UserID, Username or elo key throws out of the loop, and the rows parsed before
     * it are still shown.
     */
    private void updateViews() {
        if(mRankingData != null) {
            ArrayList<RankItem> rankingarraylist = new ArrayList<>();

            try {
                for(int i = 0; i < mRankingData.length(); i ++) {
                    JSONObject tmpuser = mRankingData.getJSONObject(i);
                    RankItem tmprankuser = new RankItem(tmpuser.getString("UserID"),i + 1, tmpuser.getString("Username"), tmpuser.getInt("elo"));
                    rankingarraylist.add(tmprankuser);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(rankingarraylist != null){
                ListView listView = (ListView) findViewById(R.id.rankinglistpvp);
                mAdapter.setItems(rankingarraylist);
                listView.setAdapter(mAdapter);
            }
        } else {
            Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the ranking off the main thread and hands the result back on the main thread through
     * onRankingDataRetrieved.
     */
    protected class GetRankingsData extends AsyncTask<ServerUtils, Long, JSONArray> {

        JSONArray rankdata = null;
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAnimatedDialog();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray jsrankdata = null;

            try {
                // The server's "response" field must hold text that parses as a JSON array;
                // anything else throws JSONException, which is caught and leaves the result null.
                JSONObject soutput = params[0].gridServerFunction("getduelistdata", "{\"user_id\":\"" + UserManager.getInstance().getLocalUserID(DuelistActivity.this) + "\"}");
                if(soutput != null) {
                    jsrankdata = new JSONArray(soutput.get("response").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //If an error occurred, set flag.
            if(jsrankdata == null) {
                errored = true;
                Log.e(">Error: ", "json array couldn't be fetched from server.");
            } else {
                errored = false;
            }

            return jsrankdata;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            // errored is true exactly when the result is null, so both branches pass the same
            // value that the background step returned.
            if(errored) {
                onRankingDataRetrieved(null);
            } else {
                rankdata = jsonArray;
                onRankingDataRetrieved(rankdata);
            }
        }
    }

    /**
     * Builds the dialog once, with no title and a transparent background, and makes it
     * non-cancelable so it cannot be closed while a request runs. The frame animation starts from
     * the show listener, once the dialog is on screen. A call while the dialog is already showing
     * does nothing.
     */
    public void showAnimatedDialog(){
        if (mAnimatedLoadingDialog == null) {
            mAnimatedLoadingDialog = new Dialog(this);
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    animation.start();
                }
            });
        }

        if (!mAnimatedLoadingDialog.isShowing()) {
            mAnimatedLoadingDialog.show();
        }
    }

    public void dismissAnimatedDialog() {
        // The dialog object is kept after dismissal, so the next showAnimatedDialog reuses it
        // without inflating again.
        if (mAnimatedLoadingDialog != null) {
            mAnimatedLoadingDialog.dismiss();
        }
    }

    /**
     * Takes the attacker stats, grid and defender id at construction, so later changes to the
     * activity fields do not affect a task that is already running.
     */
    protected class CreateDuelBattle extends AsyncTask<ServerUtils, Long, JSONObject> {
        Boolean errored = false;
        JSONObject attackerStats = null;
        int attackgrid = 1;
        String dueldefenderid = "";

        public CreateDuelBattle(JSONObject attackerStats, int attackgrid, String defenderid){
            super();
            this.attackerStats = attackerStats;
            this.attackgrid = attackgrid;
            this.dueldefenderid = defenderid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAnimatedDialog();
        }

        @Override
        protected JSONObject doInBackground(ServerUtils... params) {
            JSONObject jsstats = null;
            // If the stats serialize to empty text, no request is sent and the task ends as an
            // error.
            if(!"".equals(attackerStats.toString())){
                // The stats are embedded as a raw JSON object, the grid as a quoted string, and
                // the defender id is escaped by JSONObject.quote. For grid 2 and id abc the body
                // holds "attackgrid":"2", "defenderid":"abc".
                JSONObject soutput = params[0].gridServerFunction("startduelbattle", "{\"attacker_stats\":" + attackerStats.toString() + ", \"attackgrid\":\"" + attackgrid + "\", \"defenderid\":" + JSONObject.quote(dueldefenderid) + "}");

                if(soutput != null){
                    try {
                        // A literal "false" response means the server refused the duel; any other
                        // response must parse as a JSON object, or the task is flagged as an
                        // error.
                        if(soutput.get("response").toString().equals("false")){
                            errored = true;
                        } else {
                            jsstats = new JSONObject(soutput.get("response").toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errored = true;
                    }
                } else {
                    errored = true;
                }
            } else {
                errored = true;
            }

            return jsstats;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // On error a toast appears and the list stays open, so the user can pick another
            // opponent.
            dismissAnimatedDialog();
            if(errored){
                Toast.makeText(DuelistActivity.this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
            } else {
                onDuelBattleCreated(jsonObject);
            }

        }
    }

}
