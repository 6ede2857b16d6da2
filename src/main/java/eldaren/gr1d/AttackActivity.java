/*
 * Lets the player start a battle: a server-created player-versus-player battle, a computer battle
 * whose data is built on the device, or a handoff to the duel screen. onStart loads the locally
 * stored user stats into mAttackerStats, fills the status labels and offers grids 1 to 4 in a
 * spinner. Each button handler reads the spinner and checks a local counter, then either runs an
 * AsyncTask or shows a dialog that leads to the store. Both tasks share one loading dialog,
 * decrement their counter in mAttackerStats on success and save it back. The next screen is then
 * opened with the battle data passed as a JSON string extra.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttackActivity extends Activity
{
    /**
     * Holds the server's battle JSON; it is set only in onPVPBattleCreated just before it is
     * serialized into the intent.
     */
    JSONObject mBattledata=null;


    /**
     * Created on the first showAnimatedDialog call and then reused by both tasks, so later calls
     * only show or dismiss the same dialog.
     */
    Dialog mAnimatedLoadingDialog = null;
    /**
     * Sent as the "battletype" extra so the next screen knows how to treat the data; this class
     * itself sends only PVP and AI.
     */
    public enum BattleType { PVP, AI, REPLAY, DUEL, REPLAYDUEL }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attack);


    }

    /**
     * Shared state: filled in onStart, read by the click handlers for CombatsLeft and Lives, and
     * changed in place by the tasks after a successful creation before being stored again.
     */
    JSONObject mAttackerStats=null;


    /**
     * Assigned in onStart; until then every click handler falls back to grid 1.
     */
    Spinner sItems = null;

    @Override
    protected void onStart()
    {
        super.onStart();
        MusicManager.start(this, MusicManager.MUSIC_MENU);


        /*
        Set bar text
         */
        mAttackerStats = UserManager.getInstance().getUserstatsFromLocal(this);
        // All four getInt calls run before any setText, so one missing key leaves every label
        // unchanged, not just the one with the missing key.
        try
        {
            String currentailevelstr = getString(R.string.a_aichallengelevel) + " " + mAttackerStats.getInt("AIcurrentlevel");
            // The "/12" and "/15" maxima are fixed text. For example, Lives 7 shows as the lives
            // label followed by "7/12".
            String currentlivesstr =getString(R.string.a_lives) +" " +  mAttackerStats.getInt("Lives") + "/12" ;
            String currentelostr = getString(R.string.a_elo) +" " + mAttackerStats.getInt("elo");
            String currentbattlesstr = getString(R.string.a_attacks_left) + " " + mAttackerStats.getInt("CombatsLeft") + "/15";

            ((TextView) this.findViewById(R.id.currentlives)).setText(currentlivesstr);
            ((TextView) this.findViewById(R.id.currentaileveltxt)).setText(currentailevelstr);
            ((TextView) this.findViewById(R.id.currentelo)).setText(currentelostr);
            ((TextView) this.findViewById(R.id.currentbattlesleft)).setText(currentbattlesstr);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }



        // The entries are strings, and each click handler maps them back to numbers with its own
        // switch. A new entry needs a matching case in all three handlers, or it silently becomes
        // grid 1.
        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add("1");
        spinnerArray.add("2");
        spinnerArray.add("3");
        spinnerArray.add("4");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Rebuilt on every onStart, so returning to this screen creates a fresh adapter with the
        // same four entries.
        sItems = (Spinner) this.findViewById(R.id.spinnerGridSelect);
         sItems.setAdapter(adapter);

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

    /**
     * JSONObject cannot go into an Intent directly, so the data travels as its string form, while
     * the enum travels as a Serializable extra. finish removes this screen so back does not return
     * here.
     */
    public void onPVPBattleCreated(JSONObject battledata)
    {
        mBattledata = battledata;
        Intent intent = new Intent(this, CombatVisualizationActivity.class);
        intent.putExtra("Battledata", mBattledata.toString());
        intent.putExtra("battletype", BattleType.PVP);
        startActivity(intent);
        finish();
    }





    /**
     * Starts a player-versus-player battle only while CombatsLeft is above zero. Otherwise it
     * shows the store dialog; if the key is missing, it only logs the exception and does nothing
     * visible.
     */
    public void onclickpvpbutton(View v)
    {

        //Get grid number selected
        int gridselected =1;
        // For example, a selection of "3" gives grid 3; any text without a case gives grid 1.
        if (sItems!=null)
        {
            String selected = sItems.getSelectedItem().toString();
            switch (selected)
            {
                case "1":
                    gridselected =1;
                    break;
                case "2":
                    gridselected =2;
                    break;
                case "3":
                    gridselected =3;
                    break;
                case "4":
                    gridselected =4;
                    break;
                default:
                    gridselected =1;
                    break;
            }
        }



        try
        {
            // Only the local count is checked here. It is lowered later in
            // CreateBattle.onPostExecute, and only after the server accepts the battle.
            if (mAttackerStats.getInt("CombatsLeft")>0)
            {
                // An AsyncTask instance can be executed only once, so each click builds a new
                // task; the new ServerUtils becomes params[0] in doInBackground.
                new CreateBattle(mAttackerStats ,gridselected).execute(new ServerUtils());
            }
            else
            {
                // The dialog is created before the listeners so they can capture it as a final
                // variable and dismiss it.
                LayoutInflater li = LayoutInflater.from(this);
                View promptView = li.inflate(R.layout.informative_dialog, null);
                final AlertDialog alertD = new AlertDialog.Builder(this).create();
                TextView title_text = (TextView) promptView.findViewById(R.id.title_text);
                title_text.setText(R.string.nomorepvpattacks_title);
                TextView body_text = (TextView) promptView.findViewById(R.id.body_text);
                body_text.setText(R.string.nomorepvpattacks_body);

                TextView subbody_text = (TextView) promptView.findViewById(R.id.subbody_text);
                subbody_text.setText(R.string.nomorepvpattacks_subbody);

                FrameLayout buttonSave = (FrameLayout) promptView.findViewById(R.id.button_gotostore);
                FrameLayout buttonCancel = (FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore);

                // The store button dismisses the dialog, raises the continue-music flag as the
                // other navigation handlers here do, then opens the store and closes this screen.
                buttonSave.setOnClickListener(new View.OnClickListener()
                {


                    @Override
                    public void onClick(View v) {

                        alertD.dismiss();
                        //back to store activity

                        MusicManager.setcontinueMusic(true);
                        Intent intent = new Intent(AttackActivity.this, StoreActivity.class);
                        startActivity(intent);
                        AttackActivity.this.finish();

                    }
                });

                // Cancel only closes the dialog and leaves the player on this screen; with
                // setCancelable(true) below, back also closes it.
                buttonCancel.setOnClickListener(new View.OnClickListener()
                {


                    @Override
                    public void onClick(View v) {

                        alertD.dismiss();
                    }
                });


                alertD.setCancelable(true);


                alertD.setView(promptView);
                alertD.show();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The duel path checks no counter here; it forwards the chosen grid as the int extra
     * "Gridselected" and leaves the rest to the duel screen.
     */
    public void onclickduelbutton(View v)
    {

        //Get grid number selected
        int gridselected =1;
        if (sItems!=null)
        {
            String selected = sItems.getSelectedItem().toString();
            switch (selected)
            {
                case "1":
                    gridselected =1;
                    break;
                case "2":
                    gridselected =2;
                    break;
                case "3":
                    gridselected =3;
                    break;
                case "4":
                    gridselected =4;
                    break;
                default:
                    gridselected =1;
                    break;
            }
        }


        MusicManager.setcontinueMusic(true);
        Intent intent = new Intent(this, DuelistActivity.class);
        intent.putExtra("Gridselected", gridselected);
        startActivity(intent);
        finish();
    }


    /**
     * Starts a computer battle only while Lives is above zero; the handling of a missing key and
     * the store dialog mirror the PVP handler.
     */
    public void onclicksingleplayerbutton(View v)
    {

        //Get grid number selected
        int gridselected =1;
        if (sItems!=null)
        {
            String selected = sItems.getSelectedItem().toString();
            switch (selected)
            {
                case "1":
                    gridselected =1;
                    break;
                case "2":
                    gridselected =2;
                    break;
                case "3":
                    gridselected =3;
                    break;
                case "4":
                    gridselected =4;
                    break;
                default:
                    gridselected =1;
                    break;
            }
        }




        try
        {
            // Only the local value is checked; Lives is lowered in CreateAIBattle.onPostExecute
            // once the server acknowledges the battle.
            if (mAttackerStats.getInt("Lives")>0)
            {

                new CreateAIBattle(mAttackerStats, gridselected).execute(new ServerUtils());
            }
            else
            {
                LayoutInflater li = LayoutInflater.from(this);
                View promptView = li.inflate(R.layout.informative_dialog, null);
                final AlertDialog alertD = new AlertDialog.Builder(this).create();
                TextView title_text = (TextView) promptView.findViewById(R.id.title_text);
                title_text.setText(R.string.nomorelives_title);
                TextView body_text = (TextView) promptView.findViewById(R.id.body_text);
                body_text.setText(R.string.nomorelives_body);

                TextView subbody_text = (TextView) promptView.findViewById(R.id.subbody_text);
                subbody_text.setText(R.string.nomorelives_subbody);

                FrameLayout buttonSave = (FrameLayout) promptView.findViewById(R.id.button_gotostore);
                FrameLayout buttonCancel = (FrameLayout) promptView.findViewById(R.id.buttonCancelgotoStore);

                buttonSave.setOnClickListener(new View.OnClickListener()
                {


                    @Override
                    public void onClick(View v) {

                        alertD.dismiss();
                        //back to store activity

                        MusicManager.setcontinueMusic(true);
                        Intent intent = new Intent(AttackActivity.this, StoreActivity.class);
                        startActivity(intent);
                        AttackActivity.this.finish();

                    }
                });

                buttonCancel.setOnClickListener(new View.OnClickListener()
                {


                    @Override
                    public void onClick(View v) {

                        alertD.dismiss();
                    }
                });


                alertD.setCancelable(true);


                alertD.setView(promptView);
                alertD.show();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }





    /**
     * Asks the server to create a battle and returns its data, or null. The errored flag, not the
     * result, decides which branch onPostExecute takes.
     */
    protected class CreateBattle extends AsyncTask<ServerUtils,Long,JSONObject> {
        JSONObject attackerStats =null;
        int attackgrid =1;
        Boolean errored= false;


        public CreateBattle(JSONObject attackerStats ,int attackgrid)
        {
            this.attackerStats =attackerStats;
            this.attackgrid = attackgrid;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the loading dialog is up while
            // doInBackground works.
            showAnimatedDialog();
        }


        @Override
        protected JSONObject doInBackground(ServerUtils... params)
        {
            JSONObject jsbattledata=null;

            // When this check fails, no request is sent and the task ends with errored set.
            if (!"".equals(attackerStats.toString()))
            {

                // Builds the body by string concatenation. With grid 3 it is {"attacker_stats":
                // <stats>, "attackgrid":"3"}, so the grid goes as a string, not a number.
                JSONObject soutput  = params[0].gridServerFunction("startbattle","{\"attacker_stats\":"+attackerStats.toString() + ", \"attackgrid\":\"" + attackgrid+ "\"}");
                try
                {
                    if (soutput!=null)
                    {
                        // A "response" whose text is exactly "false" counts as a refusal. Any
                        // other value is parsed as the battle object, and a missing "response" key
                        // throws and is caught as an error.
                        if ((soutput.get("response").toString().equals("false")))
                        {
                            errored = true;
                        }
                        else
                        {
                            // If the response text is not a JSON object, the parse throws and
                            // jsbattledata stays null with errored set.
                            jsbattledata = new JSONObject(soutput.get("response").toString());
                        }
                    }
                    else errored = true;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    errored = true;
                }
            }
            else
            {
                errored = true;
            }

            return jsbattledata;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            super.onPostExecute(jsonObject);
            // The dialog is dismissed before either branch, so it closes on failure as well.
            dismissAnimatedDialog();

            if (errored)
            {
                Toast.makeText(AttackActivity.this, getString(R.string.default_error) , Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    // For example, CombatsLeft 5 becomes 4 and is saved before the next screen
                    // opens; if this throws, the battle still opens with the count unchanged.
                    mAttackerStats.put("CombatsLeft", mAttackerStats.getInt("CombatsLeft") - 1);
                    UserManager.getInstance().updateLocalUserstats(AttackActivity.this, mAttackerStats);

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                onPVPBattleCreated(jsonObject);
            }




        }
    }

    /**
     * Asks the server only to approve a computer battle; the returned Boolean is the error flag
     * itself. The battle's contents are built locally afterwards in onAIBattleCreated.
     */
    protected class CreateAIBattle extends AsyncTask<ServerUtils,Long,Boolean> {
        JSONObject attackerStats =null;
        int attackgrid =1;
        Boolean errored= false;


        public CreateAIBattle(JSONObject attackerStats ,int attackgrid)
        {
            this.attackerStats =attackerStats;
            this.attackgrid = attackgrid;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showAnimatedDialog();
        }


        @Override
        protected Boolean doInBackground(ServerUtils... params)
        {

            if (!"".equals(attackerStats.toString()))
            {

                // The body carries only the stats; the chosen grid is used on the device and is
                // never sent here.
                JSONObject soutput  = params[0].gridServerFunction("startaibattle","{\"attacker_stats\":"+attackerStats.toString() + "}");
                try
                {
                    if (soutput!=null)
                    {
                        // Any response text other than "false" counts as approval; the content is
                        // not read.
                        if ((soutput.get("response").toString().equals("false")))
                        {
                            errored = true;
                        }
                        else errored = false;
                    }
                    else errored = true;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    errored = true;
                }
            }
            else
            {
                errored = true;
            }

            return errored;
        }

        @Override
        protected void onPostExecute(Boolean err)
        {
            super.onPostExecute(err);
            dismissAnimatedDialog();

            if (err)
            {
                Toast.makeText(AttackActivity.this, getString(R.string.default_error) , Toast.LENGTH_SHORT).show();
            }
            else
            {



                try
                {
                    // For example, Lives 3 becomes 2 and is saved before the battle data is built,
                    // so a later failure in onAIBattleCreated still costs the life.
                    mAttackerStats.put("Lives", mAttackerStats.getInt("Lives") - 1);
                    UserManager.getInstance().updateLocalUserstats(AttackActivity.this, mAttackerStats);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Passes the activity's mAttackerStats, which is the same object the task was
                // given in onclicksingleplayerbutton and now holds the lowered Lives.
                onAIBattleCreated(mAttackerStats, attackgrid);
            }




        }
    }


    /**
     * Builds the computer battle locally. The player's chosen grid fills attacker slots "a1".."a9"
     * with "lvla" levels, and random haxes of a computed cost fill "d1".."d9" with one shared
     * "lvld" level. Any exception shows the error toast and stays on this screen.
     */
    public void onAIBattleCreated(JSONObject attackerstats, int gridselected)
    {
        JSONObject aibattledata = new JSONObject();
        try {
            aibattledata.put("attackerid", attackerstats.getString("UserID"));
            aibattledata.put("attackername", attackerstats.getString("Username"));
            aibattledata.put("defenderid", "ai");
            aibattledata.put("defendername", "COMPUTER");

            // The grid number selects the prefix of the stats keys; for example, grid 2 reads keys
            // "b1" to "b9".
            String grid_letter ="";
            switch (gridselected)
            {
                case 1:
                    grid_letter ="a";
                    break;
                case 2:
                    grid_letter ="b";
                    break;
                case 3:
                    grid_letter ="c";
                    break;
                case 4:
                    grid_letter ="d";
                    break;
                default:
                    grid_letter ="a";
                    break;
            }



            //Get Current user GRID!

            ArrayList<Integer> current_grid_ids = new ArrayList<>();
            // Each of the nine keys holds a hax ID; a missing key throws and ends in the catch
            // below.
            for (int i=0; i<9; i++) {
                current_grid_ids.add(attackerstats.getInt(grid_letter.concat(Integer.toString(i + 1))));
            }


            //See the level of the hax
            JSONArray haxslist = UserManager.getInstance().getUserHaxsFromLocal(this);
            ArrayList<Hax> userhaxsgrid = new ArrayList<>();
            // For each slot, the first owned entry with the same ID supplies Amount, Exp and
            // Level. The comparison is numeric because one side is an int. A slot with no owned
            // entry adds nothing, leaving the list shorter than nine.
            for (int i=0; i<current_grid_ids.size(); i++) {  // this will check each ID
                for (int j =0; j<haxslist.length(); j++) {  // this will each ID with userhaxs
                    JSONObject jo = haxslist.getJSONObject(j);
                    if (current_grid_ids.get(i)==jo.getInt("HaxID")) {
                        Hax h = new Hax(HaxsManager.getInstance().getHax(current_grid_ids.get(i), this));
                        h.Amount = jo.getInt("Amount");
                        h.Exp = jo.getInt("Exp");
                        h.Level = jo.getInt("Level");
                        userhaxsgrid.add(h);
                        break;
                    }
                }
            }
            float AverageLevel = 0;
            float AverageCost = 0;
            for (int i=0; i<9; i++) {
                // Attacker keys always use the prefix "a", whatever grid letter was read above.
                // Slots holding ID_HAX_NONE are written but left out of the sums.
                aibattledata.put("a".concat(Integer.toString(i + 1)), userhaxsgrid.get(i).HaxID);
                aibattledata.put("lvla".concat(Integer.toString(i + 1)), userhaxsgrid.get(i).Level);
                if (userhaxsgrid.get(i).HaxID != HaxsManager.getInstance().ID_HAX_NONE) {
                    AverageLevel += userhaxsgrid.get(i).Level;
                    AverageCost += userhaxsgrid.get(i).Cost;
                }
            }

            // Both sums are divided by all nine slots, empty ones included. For example, levels 3,
            // 3 and 2 with six empty slots give 8/9, which floors to 0 and is then raised to 1.
            int TAverageLevel = (int) Math.floor(AverageLevel / 9);
            int TAverageCost = (int) Math.floor(AverageCost / 9);

            // Both averages are clamped to 1..5 before the difficulty steps.
            if (TAverageLevel<1) TAverageLevel=1;
            if (TAverageLevel>5) TAverageLevel=5;
            if (TAverageCost<1) TAverageCost=1;
            if (TAverageCost>5) TAverageCost=5;

            //Compute level & cost difficulty

            int AiLevel = attackerstats.getInt("AIcurrentlevel");
            // Cost starts at the average cost and level two below the average level. Each AI level
            // adds one level; below cost 5, passing level 5 moves to cost+1 at level 1. For
            // example, cost 2, average level 3 and AI level 5 run levels 1,2,3,4,5,6, so the
            // result is cost 3, level 1.
            int computercosts = TAverageCost;
            int computerlevels = TAverageLevel-2;
            for (int i =0; i<AiLevel;i++) {
                if (computercosts<5) {
                    computerlevels++;
                    if (computerlevels>5)
                    {
                        computercosts=computercosts+1;
                        computerlevels = 1;
                    }
                }
                else {
                    if (computerlevels<6) {
                        computerlevels++;
                    }
                    else if (i%2==0) {
                        computerlevels++;
                    }
                }

            }
            // Cost is held to 1..5. Below cost 5 the level is held to 1..5; at cost 5 only the
            // lower bound applies, so the level may go above 5. An average level of 1 with AI
            // level 0 starts at -1 and ends as 1.
            if (computercosts<1) computercosts=1;
            if (computercosts>5) computercosts=5;
            if (computercosts<5) {
                if (computerlevels < 1) computerlevels = 1;
                if (computerlevels > 5) computerlevels = 5;
            }
            else {
                if (computerlevels < 1)
                    computerlevels = 1;
            }


            // Logs the chosen difficulty at error level for inspection.
            Log.e("Computer Cost",Integer.toString(computercosts));
            Log.e("Computer Level",Integer.toString(computerlevels));

            //Generate a random grid for Computer

            //get all haxs
            JSONArray list_all_haxs = HaxsManager.getInstance().getAllHaxsList(this);
            // The pool is every hax whose Cost equals the computed cost; its size bounds the
            // random draw below.
            ArrayList<Integer> list_computer_rand = new ArrayList<Integer>();
            for (int i =0; i<list_all_haxs.length();i++)
            {
                JSONObject hh =list_all_haxs.getJSONObject(i);
                if (hh.getInt("Cost") == computercosts)
                {
                    list_computer_rand.add(hh.getInt("HaxID"));
                }
            }



            long  Seed = System.currentTimeMillis();
            Random rand = new Random(Seed);

            for (int i =0; i<9;i++)
            {
                // One Random, seeded from the clock, draws every slot. Slots are drawn
                // independently, so the same hax can appear more than once. nextInt needs a
                // positive bound, so if no hax has this cost it throws, and the catch below
                // handles it.
                int random = rand.nextInt(list_computer_rand.size());

                aibattledata.put("d".concat(Integer.toString(i + 1)), list_computer_rand.get(random));
                // All nine defender slots get the same level.
                aibattledata.put("lvld".concat(Integer.toString(i + 1)), computerlevels);
            }



        } catch (Exception E)
        {
            // Catches JSON errors and index errors alike, for example a player grid shorter than
            // nine. It shows the generic error and returns, so this screen stays open.
            E.printStackTrace();
            Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
            return;
        }


        // Reached only when the battle data is complete.
        Intent intent = new Intent(this, SinglePlayerActivity.class);
        intent.putExtra("Battledata", aibattledata.toString());
        // Computer battles open SinglePlayerActivity rather than CombatVisualizationActivity, with
        // the same extra keys as the PVP path.
        intent.putExtra("battletype", BattleType.AI);
        startActivity(intent);
        finish();
    }





    /**
     * Raises the continue-music flag, then lets the default back handling leave this screen.
     */
    public void onclickbackbutton(View v)
    {
        MusicManager.setcontinueMusic(true);
        onBackPressed();
    }


    /**
     * Builds the loading dialog on first use and shows it if it is not already visible, so calls
     * that overlap do not stack dialogs.
     */
    public void showAnimatedDialog()
    {
        if (mAnimatedLoadingDialog == null)
        {
            mAnimatedLoadingDialog = new Dialog(this);
            // requestFeature must come before setContentView, or the framework throws when the
            // title feature is requested after the content is added.
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);

            // A transparent window background leaves only the layout's animated image visible.
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            // The cast requires the image's drawable in loading_dialog to be an AnimationDrawable;
            // the animation starts in the show listener because it needs the window to be visible
            // to run.
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();

            // The dialog cannot be cancelled, so the player cannot dismiss it while a request is
            // running; only dismissAnimatedDialog closes it.
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener
                    (
                            new DialogInterface.OnShowListener()
                            {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    animation.start();
                                }
                            }
                    );

        }

        if (!mAnimatedLoadingDialog.isShowing())
        {
            mAnimatedLoadingDialog.show();
        }

    }

    /**
     * Safe to call before any dialog exists; the instance is kept for the next showAnimatedDialog
     * call.
     */
    public void dismissAnimatedDialog()
    {
        if (mAnimatedLoadingDialog != null)
            mAnimatedLoadingDialog.dismiss();
    }

}
