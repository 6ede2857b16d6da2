/*
 * Shows a leaderboard fetched from the game server while a non-cancelable animated loading dialog
 * covers the screen. onStart shows the dialog, starts menu music, creates an empty adapter and
 * launches GetRankingsData. That task calls the server's "getuserrankings" function off the main
 * thread and hands the resulting array, or null on failure, to onRankingDataRetrieved. That method
 * dismisses the dialog and either fills the list through updateViews or shows an error toast.
 * Leaving through the back path always returns to HomeActivity.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends Activity
{
    //Vars
    public JSONArray mRankingData = null;
    /**
     * Rebuilt on every onStart with a null list and given items only in updateViews, before it is
     * attached to the ListView.
     */
    public ItemAdapter mAdapter;
    /**
     * Built lazily by showAnimatedDialog and reused, so repeated show calls never stack dialogs.
     */
    public Dialog mAnimatedLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The task's onPreExecute calls this again; the isShowing check turns that second call
        // into a no-op.
        showAnimatedDialog();
        MusicManager.start(this, MusicManager.MUSIC_MENU);

        //Setup adapter
        mAdapter = new ItemAdapter(this, null);

        new GetRankingsData().execute(new ServerUtils());
    }

    //Event raised when the async task that recovers the data has finished.
    private void onRankingDataRetrieved(JSONArray rankingdatajson)
    {
        // Runs on the main thread from onPostExecute, so the dialog closes whether the fetch
        // worked or not.
        dismissAnimatedDialog();

        if (rankingdatajson != null)
        {
            mRankingData = rankingdatajson;
            updateViews();
        }
        else
        {
            Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateViews()
    {
        if (mRankingData != null)
        {
            ArrayList<RankItem> rankingarraylist = new ArrayList<RankItem>();
            try
            {
                // Rank comes from the array position, so the list keeps the server's order: the
                // first entry gets rank 1, the second rank 2.
                for (int i = 0; i < mRankingData.length(); i++)
                {
                    JSONObject tmpuser = mRankingData.getJSONObject(i);
                    RankItem tmprankuser = new RankItem(i+1, tmpuser.getString("Username"), tmpuser.getInt("elo"));
                    rankingarraylist.add(tmprankuser);
                }
            }
            catch (JSONException e)
            {
                // A malformed entry ends the loop early, and the entries already converted are
                // still shown.
                e.printStackTrace();
            }

            if (rankingarraylist != null) {

                ListView listView = (ListView) findViewById(R.id.rankinglistpvp);

                // Items are set before setAdapter, so getCount never runs on the adapter's initial
                // null list.
                mAdapter.setItems(rankingarraylist);

                listView.setAdapter(mAdapter);
            }

        }
        else
        {
            Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MusicManager.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity if it is destroyed
        // mid-load.
        dismissAnimatedDialog();
    }

    public void onclickairank(View v)
    {

    }

    public void onclickbackbutton(View v)
    {
        onBackPressed();
    }
    @Override
    public void onBackPressed()
    {
        // The base call already finishes this activity; HomeActivity is then started explicitly.
        super.onBackPressed();
        MusicManager.setcontinueMusic(true);
        //Return to the home
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    //Async task to recover the ranking.
    protected class GetRankingsData extends AsyncTask<ServerUtils, Long, JSONArray>
    {
        /**
         * Only written in onPostExecute; the result itself goes straight to
         * onRankingDataRetrieved.
         */
        JSONArray rankdata = null;
        /**
         * Set in doInBackground and read in onPostExecute; true exactly when no array was parsed.
         */
        Boolean errored = false;

        //Pre block
        protected void onPreExecute()
        {
            super.onPreExecute();
            showAnimatedDialog();
        }

        //Background block
        protected JSONArray doInBackground(ServerUtils... params)
        {
            JSONArray jsrankdata = null;

            // The array is parsed from the string form of the reply's "response" field, so a reply
            // missing that field or holding no valid array ends with null.
            try
            {
                //Generate the post object
                JSONObject soutput = params[0].gridServerFunction("getuserrankings", "");

                //Return the ranks retrieved from the server.
                jsrankdata = new JSONArray(soutput.get("response").toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (jsrankdata == null)
            {
                errored = true;
                Log.e(">Error: ", "json array couldn't be fetched from server.");
            }
            else
            {
                errored = false;
            }

            return jsrankdata;
        }

        //After block
        protected void onPostExecute(JSONArray jsonArray)
        {
            super.onPostExecute(jsonArray);

            // Both branches hand the outcome to the activity, with null signalling failure.
            if (errored)
            {
                onRankingDataRetrieved(null);
            }
            else
            {
                rankdata = jsonArray;
                onRankingDataRetrieved(rankdata);
            }
        }
    }

    public class ItemAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<RankItem> items;

        public ItemAdapter(Context context, ArrayList<RankItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Assumes setItems has already supplied a list.
         */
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are inflated only when there is no recycled view; every text field is
            // overwritten below, so a reused row never keeps another user's data.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_ranking_item, parent, false);
            }

            // Set data into the view.
            TextView textnum = (TextView) v.findViewById(R.id.ranknum);
            TextView textname = (TextView) v.findViewById(R.id.rankname);
            TextView textpoints = (TextView) v.findViewById(R.id.rankpoints);

            RankItem rankdata = this.items.get(position);
            textnum.setText(Integer.toString(rankdata.rank));
            textname.setText(rankdata.username);
            textpoints.setText(Integer.toString(rankdata.elo));

            return v;
        }

        public void setItems(ArrayList<RankItem> items)
        {
            this.items = items;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Plain holder for one list row: 1-based position, name and elo points.
     */
    public class RankItem
    {
        public int rank;
        public String username;
        public int elo;

        public RankItem(int rankpos, String name, int elop)
        {
            this.rank = rankpos;
            this.username = name;
            this.elo = elop;
        }
    }

    public void showAnimatedDialog()
    {
        //Dialog
        if (mAnimatedLoadingDialog == null)
        {
            mAnimatedLoadingDialog = new Dialog(this);
            // A window feature must be requested before content is set, so this precedes
            // setContentView.
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = getLayoutInflater();
            final RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            // The transparent window background leaves only the loading layout visible.
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView image = (ImageView)contentView.findViewById(R.id.loading);
            final AnimationDrawable animation = (AnimationDrawable)image.getDrawable();

            // Back presses can't close it; only dismissAnimatedDialog does.
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    // The frame animation starts only once the dialog is shown, when its drawable
                    // is attached to a window.
                    animation.start();
                }
            });
        }

        //Show it if it's not showing
        if (!mAnimatedLoadingDialog.isShowing())
        {
            mAnimatedLoadingDialog.show();
        }
    }

    public void dismissAnimatedDialog()
    {
        if (mAnimatedLoadingDialog != null)
        {
            mAnimatedLoadingDialog.dismiss();
        }
    }
}
