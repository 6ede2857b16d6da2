/*
 * Works out and shows the results of a finished battle, then applies rewards, experience and
 * rating changes to the players' stats and stores them on the server. Each step starts the next
 * from a callback. onStart shows a loading dialog and fetches the local player's stats. Unless the
 * battle was against the AI, it then fetches the opponent's stats, then the reward table.
 * onRewardsDataRetrieved changes the shared stats objects in place for the battle type and result,
 * and fills in the result screen. In PVP it uploads the attacker and then the defender. Any failed
 * request goes to onServerError, and the rewards-given flag is set only when the last upload
 * succeeds.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndOfCombatActivity extends Activity{

    /**
     * Battle record parsed from the "battledata" extra; GetUserStats reads the attacker or
     * defender id from it.
     */
    private JSONObject mBattleData = null;
    /**
     * The local player's stats. They are set from the server, reloaded from local storage before
     * rewards are computed, changed in place by the reward code and GiveExpToAttacker, then
     * uploaded whole.
     */
    private JSONObject mUserstats = null;
    /**
     * Opponent stats filled by GetUserStats. In replays this holds the stats fetched by
     * "attackerid". It stays null in AI battles, because the opponent fetch is skipped there.
     */
    private JSONObject mUserstatsDefender = null;
    private int mAILevel = 0;
    private JSONArray mRewardsData = null;
    /**
     * Result code from the intent: 1, 2 or 3 as listed in the status comment below. Any other
     * value falls into the final else branches.
     */
    private int mWinner = 0;
    private AttackActivity.BattleType mBattleType = AttackActivity.BattleType.REPLAY;

    private Dialog mAnimatedLoadingDialog = null;
    /**
     * Static, and read again from the "musicon" preference on every onStart, defaulting to true,
     * so it always matches the current setting before a sound plays.
     */
    private static boolean sound_on = true;

    /**
     * At or above this level, GiveExpToAttacker pins exp at MAX_LEVEL * 50 instead of adding, and
     * the result screen shows the max-level text instead of the exp gained.
     */
    public int MAX_LEVEL = 9999;

    /**
     * Set only in onDefenderUserstatsUpdated, after every upload has succeeded, and saved under
     * "rewardsgiven". A recreated activity therefore skips the reward chain instead of granting
     * the rewards a second time.
     */
    private boolean mRewardsAlreadyGiven = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_combat);
        // The flag is restored here so that the onStart after a recreation sees it.
        if (savedInstanceState != null) {
            mRewardsAlreadyGiven = savedInstanceState.getBoolean("rewardsgiven");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("rewardsgiven", mRewardsAlreadyGiven);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The dialog goes up first so it covers the whole request chain. It is taken down by
        // onServerError, by the final upload callback, by the non-storing battle types, or by the
        // already-given branch below.
        showAnimatedDialog();

        sound_on = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE).getBoolean("musicon", true);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // onStart runs again each time the activity comes back into view, so these fields are
        // reset before the extras are read again.
        mWinner = 0;
        mBattleType = AttackActivity.BattleType.REPLAY;
        mBattleData = null;

        if (b != null) {
            // Bundle.getInt gives 0 when the key is missing, and 0 matches none of the result
            // codes.
            mWinner = b.getInt("winner");
            mBattleType = (AttackActivity.BattleType) b.getSerializable("battletype");
            String sbattledata = b.getString("battledata");
            try {
                // If the string is not valid JSON, mBattleData stays null and only a log line
                // records it.
                mBattleData = new JSONObject(sbattledata);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSONerror", "Error retrieving battledata from intent string to json.");
            }
        }

        // The fetch chain, which ends in the reward code, runs only while the rewards have not
        // been stored yet.
        if (mRewardsAlreadyGiven == false) {
            new GetCurrentUserStats().execute(new ServerUtils());
        }
        else
        {
            dismissAnimatedDialog();
        }
    }

    /**
     * Second step of the chain. The AI has no server stats, so AI battles go straight on to the
     * reward table and mUserstatsDefender stays null.
     */
    public void getOpponentStats() {
        if (mBattleType != AttackActivity.BattleType.AI) {
            new GetUserStats().execute(new ServerUtils());
        } else {
            onUserStatsInOrder();
        }
    }

    public void onUserStatsInOrder() {
        new GetRewardsData().execute(new ServerUtils());
    }


    /**
     * First callback. The server copy is written to local storage because onRewardsDataRetrieved
     * reads the player's stats back from there, not from this argument.
     */
    public void onPlayerStatsCurrentlyInOrder(JSONObject muserstats)
    {
        mUserstats = muserstats;
        UserManager.getInstance().updateLocalUserstats(this, mUserstats);
        getOpponentStats();
    }

    public void onRewardsDataRetrieved(JSONArray rewarddata)
    {
        // Reloaded from local storage, so the object being changed below is the one
        // onPlayerStatsCurrentlyInOrder just saved.
        mUserstats = UserManager.getInstance().getUserstatsFromLocal(this);

        //Compute rewards
        int RewardBytesWinPVP = 0;
        int RewardBytesLosePVP = 0;
        int RewardPixelsWinPVP = 0;
        int RewardPixelsLosePVP = 0;

        int RewardBytesWinAI = 0;
        int RewardBytesLoseAI = 0;
        int RewardPixelsWinAI = 0;
        int RewardPixelsLoseAI = 0;

        // Each entry is matched on its "BattleType" string. Unknown types are ignored, a later
        // entry with the same type overwrites an earlier one, and a bad entry is logged and
        // skipped, which leaves that reward at 0.
        for(int i=0; i < rewarddata.length(); ++i)
        {
            try {
                if(rewarddata.getJSONObject(i).getString("BattleType").equals("pvpwin"))
                {
                    RewardBytesWinPVP = rewarddata.getJSONObject(i).getInt("Bytes");
                    RewardPixelsWinPVP = rewarddata.getJSONObject(i).getInt("Pixels");
                }

                if(rewarddata.getJSONObject(i).getString("BattleType").equals("pvplose"))
                {
                    RewardBytesLosePVP = rewarddata.getJSONObject(i).getInt("Bytes");
                    RewardPixelsLosePVP = rewarddata.getJSONObject(i).getInt("Pixels");
                }

                if(rewarddata.getJSONObject(i).getString("BattleType").equals("basepvewin"))
                {
                    // The AI bonus grows a little faster than linearly with the player's AI level.
                    // For example, level 10 gives 10^1.1 ≈ 12.59, which rounds to 13 bytes added
                    // to the base.
                    double ailevel = mUserstats.getInt("AIcurrentlevel");
                    RewardBytesWinAI =  rewarddata.getJSONObject(i).getInt("Bytes") + (int)Math.round(Math.pow(ailevel,1.1));
                    RewardPixelsWinAI = rewarddata.getJSONObject(i).getInt("Pixels");
                }

                if(rewarddata.getJSONObject(i).getString("BattleType").equals("basepvelose"))
                {
                    double ailevel = mUserstats.getInt("AIcurrentlevel");
                    RewardBytesLoseAI =  rewarddata.getJSONObject(i).getInt("Bytes") + (int)Math.round(Math.pow(ailevel,1.1));
                    RewardPixelsLoseAI = rewarddata.getJSONObject(i).getInt("Pixels");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /* SOM Battle status:
            1 attacker win
            2 defender win
            3 draw
         */

        try {

            // These totals are both applied to the stats and shown on the result screen. Only the
            // attacker's values are displayed.
            int AttackerBytesWon = 0;
            int AttackerPixelsWon = 0;
            int DefenderBytesWon = 0;
            int DefenderPixelsWon = 0;
            int ExperienceGiven = 0;
            //Then apply them depending on the battle type and who won:

            switch (mBattleType) {
                case PVP:
                    if (mWinner == 1) {
                        // A PVP win pays the base win bytes plus the defender's level. Against a
                        // level 7 defender with a base of 50, that is 57 bytes.
                        AttackerBytesWon = RewardBytesWinPVP + mUserstatsDefender.getInt("Level");
                        AttackerPixelsWon = RewardPixelsWinPVP;
                        DefenderBytesWon = 0;
                        DefenderPixelsWon = 0;

                        //Update base stats:
                        int oldTotalAttacksAttacker = mUserstats.getInt("TotalAttacks");
                        mUserstats.put("TotalAttacks", oldTotalAttacksAttacker + 1);
                        int oldSuccessAttacksAttacker = mUserstats.getInt("SuccessAttacks");
                        mUserstats.put("SuccessAttacks", oldSuccessAttacksAttacker + 1);
                        int oldTotalDefensesDefender = mUserstatsDefender.getInt("TotalDefenses");
                        mUserstatsDefender.put("TotalDefenses", oldTotalDefensesDefender + 1);

                    } else if (mWinner == 2) {
                        AttackerBytesWon = RewardBytesLosePVP + mUserstatsDefender.getInt("Level");
                        AttackerPixelsWon = RewardPixelsLosePVP;
                        // When the defender wins, the attacker still gets the lose reward plus the
                        // defender's level, and the defender gets the win reward plus the
                        // attacker's level.
                        DefenderBytesWon = RewardBytesWinPVP + mUserstats.getInt("Level");
                        DefenderPixelsWon = RewardPixelsWinPVP;

                        //Update base stats:
                        int oldTotalAttacksAttacker = mUserstats.getInt("TotalAttacks");
                        mUserstats.put("TotalAttacks", oldTotalAttacksAttacker + 1);
                        int oldTotalDefensesDefender = mUserstatsDefender.getInt("TotalDefenses");
                        mUserstatsDefender.put("TotalDefenses", oldTotalDefensesDefender + 1);
                        int oldSuccessDefensesDefender = mUserstatsDefender.getInt("SuccessDefenses");
                        mUserstatsDefender.put("SuccessDefenses", oldSuccessDefensesDefender + 1);

                    } else {
                        // The remaining case, a draw, pays both sides the win reward and counts a
                        // success for both the attack and the defense.
                        AttackerBytesWon = RewardBytesWinPVP + mUserstatsDefender.getInt("Level");
                        AttackerPixelsWon = RewardPixelsWinPVP;
                        DefenderBytesWon = RewardBytesWinPVP + mUserstats.getInt("Level");
                        DefenderPixelsWon = RewardPixelsWinPVP;

                        //Update base stats:
                        int oldTotalAttacksAttacker = mUserstats.getInt("TotalAttacks");
                        mUserstats.put("TotalAttacks", oldTotalAttacksAttacker + 1);
                        int oldSuccessAttacksAttacker = mUserstats.getInt("SuccessAttacks");
                        mUserstats.put("SuccessAttacks", oldSuccessAttacksAttacker + 1);
                        int oldTotalDefensesDefender = mUserstatsDefender.getInt("TotalDefenses");
                        mUserstatsDefender.put("TotalDefenses", oldTotalDefensesDefender + 1);
                        int oldSuccessDefensesDefender = mUserstatsDefender.getInt("SuccessDefenses");
                        mUserstatsDefender.put("SuccessDefenses", oldSuccessDefensesDefender + 1);
                    }

                    //Actually apply rewards
                    int oldbytesattacker = mUserstats.getInt("Coins");
                    int oldpixelsattacker = mUserstats.getInt("SpecialCoins");
                    int oldbytesdefender = mUserstatsDefender.getInt("Coins");
                    int oldpixelsdefender = mUserstatsDefender.getInt("SpecialCoins");
                    mUserstats.put("Coins", oldbytesattacker + AttackerBytesWon);
                    mUserstats.put("SpecialCoins", oldpixelsattacker + AttackerPixelsWon);
                    mUserstatsDefender.put("Coins", oldbytesdefender + DefenderBytesWon);
                    mUserstatsDefender.put("SpecialCoins", oldpixelsdefender + DefenderPixelsWon);

                    //Exp
                    //Calculate attacker exp based on level ratio
                    if (mWinner == 1 || mWinner == 3) {
                        // Exp depends on the rounded ratio of defender level to attacker level.
                        // For example, defender 5 against attacker 4 gives 5/4 = 1.25, which
                        // rounds to 1, so 1*10+15 = 25 exp; a loss at the same levels gives 1*3+10
                        // = 13.
                        ExperienceGiven = (Math.round((float) mUserstatsDefender.getInt("Level") / mUserstats.getInt("Level")) * 10) + 15;
                        GiveExpToAttacker(ExperienceGiven);
                    } else {
                        ExperienceGiven = (Math.round((float) mUserstatsDefender.getInt("Level") / mUserstats.getInt("Level")) * 3) + 10;
                        GiveExpToAttacker(ExperienceGiven);
                    }


                    //ELO:
                    if (mWinner != 3) {
                        int attackerResult = 0;
                        int defenderResult = 0;
                        if (mWinner == 1) {
                            attackerResult = 1;
                            defenderResult = 0;
                        }
                        else
                        {
                            attackerResult = 0;
                            defenderResult = 1;
                        }
                        //ELO rating system
                        //Expected percentage of winning vs defender:
                        float eloAt = mUserstats.getInt("elo");
                        float eloDef = mUserstatsDefender.getInt("elo");
                        // These are the expected scores under the standard Elo formula. For
                        // example, with attacker 1000 and defender 1200, Ea = 1/(1+10^0.5) ≈ 0.24
                        // and Ed ≈ 0.76.
                        float Ea = (float) (1 / (1 + Math.pow(10, (eloDef - eloAt) / 400)));
                        float Ed = (float) (1 / (1 + Math.pow(10, (eloAt - eloDef) / 400)));
                        // K is read from the attacker's counts after TotalAttacks was incremented
                        // above, so the sum is at least 1, and the same K is used for both
                        // players. With 9+11 = 20, K = 40: an attacker win gives 1000+40*0.76 ≈
                        // 1030, and the defender gets 1200-40*0.76 ≈ 1170.
                        float K = 800f / (mUserstats.getInt("TotalAttacks") + mUserstats.getInt("TotalDefenses"));
                        int newEloAttacker = Math.round(eloAt + K * (attackerResult - Ea));
                        int newEloDefender = Math.round(eloDef + K * (defenderResult - Ed));
                        mUserstats.put("elo", newEloAttacker);
                        mUserstatsDefender.put("elo", newEloDefender);
                    }


                    //Store both
                    new UpdateUserStats(mUserstats, true).execute(new ServerUtils());

                    break;


                // DUEL stores nothing, so the upload callbacks do not run and mRewardsAlreadyGiven
                // is left unchanged.
                case DUEL:
                    //No rewards; just dismiss the loading dialog.
                    AttackerBytesWon = 0;
                    AttackerPixelsWon = 0;

                    dismissAnimatedDialog();

                    break;

                case AI:
                    //Update stats
                    int oldaicurrentlevel = mUserstats.getInt("AIcurrentlevel");

                    if (mWinner == 1 || mWinner == 3) {
                        // A win or draw adds twice the old AI level to the win bytes. For example,
                        // a base of 20 plus the level-13 bonus at AI level 10 gives 33+20 = 53
                        // bytes.
                        AttackerBytesWon = RewardBytesWinAI + (oldaicurrentlevel * 2);
                        AttackerPixelsWon = RewardPixelsWinAI;

                        //Level up!
                        mUserstats.put("AIcurrentlevel", oldaicurrentlevel + 1);
                        //Increase lives by one:
                        int oldattackerlife = mUserstats.getInt("Lives");
                        mUserstats.put("Lives", oldattackerlife + 1);

                        // Win exp is the player level plus ten times the old AI level. For
                        // example, player level 3 at AI level 4 gets 3+40 = 43 exp; a loss gets
                        // 3+16 = 19.
                        ExperienceGiven = mUserstats.getInt("Level") + (oldaicurrentlevel * 5 * 2);
                        GiveExpToAttacker(ExperienceGiven);
                    } else {
                        AttackerBytesWon = RewardBytesLoseAI;
                        AttackerPixelsWon = RewardPixelsLoseAI;

                        ExperienceGiven = mUserstats.getInt("Level") + (oldaicurrentlevel * 2 * 2);
                        GiveExpToAttacker(ExperienceGiven);
                    }

                    //Actually apply rewards
                    int oldbytesattacker_ai = mUserstats.getInt("Coins");
                    int oldpixelsattacker_ai = mUserstats.getInt("SpecialCoins");
                    mUserstats.put("Coins", oldbytesattacker_ai + AttackerBytesWon);
                    mUserstats.put("SpecialCoins", oldpixelsattacker_ai + AttackerPixelsWon);

                    //Store
                    new UpdateUserStats(mUserstats, true).execute(new ServerUtils());

                   break;

                // Replays store nothing. The amounts set here only feed the displayed totals, and
                // mUserstats is left unchanged.
                case REPLAY:
                    if (mWinner == 1) {
                        AttackerBytesWon = 0;
                        AttackerPixelsWon = 0;
                        DefenderBytesWon = 0;
                        DefenderPixelsWon = 0;
                    } else if (mWinner == 2) {
                        AttackerBytesWon = RewardBytesWinPVP + mUserstatsDefender.getInt("Level");
                        AttackerPixelsWon = RewardPixelsWinPVP;
                        DefenderBytesWon = 0;
                        DefenderPixelsWon = 0;
                    } else
                    {
                        AttackerBytesWon = RewardBytesWinPVP + mUserstatsDefender.getInt("Level");
                        AttackerPixelsWon = RewardPixelsWinPVP;
                        DefenderBytesWon = 0;
                        DefenderPixelsWon = 0;
                    }

                    dismissAnimatedDialog();

                    break;

                case REPLAYDUEL:
                    //No rewards; just dismiss the loading dialog.
                    AttackerBytesWon = 0;
                    AttackerPixelsWon = 0;

                    dismissAnimatedDialog();

                    break;
            }


            //UPDATE UI:

            /* SOM Battle status:
            1 attacker win
            2 defender win
            3 draw
            */

            String winnerstr = "";

            // Replays show the result from the defender's side, so the labels are swapped: an
            // attacker win (1) shows the defeat text and sound.
            if(mBattleType == AttackActivity.BattleType.REPLAY || mBattleType == AttackActivity.BattleType.REPLAYDUEL)
            {
                if (mWinner == 1) {
                    winnerstr = getString(R.string.defeatstr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.defeat_sound);
                    }
                } else if (mWinner == 2) {
                    winnerstr = getString(R.string.victorystr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.victory_sound);
                    }
                } else if (mWinner == 3) {
                    winnerstr = getString(R.string.drawstr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.victory_sound);
                    }
                }

                ((TextView) findViewById(R.id.victorydefeatdrawtext)).setText(winnerstr);


                // In a replay, the level and exp shown come from mUserstatsDefender, which holds
                // the stats fetched by attacker id.
                int currentlevel = mUserstatsDefender.getInt("Level");

                ((TextView) findViewById(R.id.currentleveltext)).setText(getString(R.string.leveltxt).concat(" " + Integer.toString(currentlevel)));
                ((TextView) findViewById(R.id.currentleveltextplusone)).setText(getString(R.string.leveltxt).concat(" " + Integer.toString(currentlevel + 1)));

                ((ProgressBar) findViewById(R.id.progressBar)).setMax(mUserstatsDefender.getInt("Level") * 50);
                ((ProgressBar) findViewById(R.id.progressBar)).setProgress(mUserstatsDefender.getInt("Exp"));

            }
            else {

                // For live battles, the attacker's point of view is shown as it is: 1 is victory
                // and 2 is defeat.
                if (mWinner == 1) {
                    winnerstr = getString(R.string.victorystr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.victory_sound);
                    }
                } else if (mWinner == 2) {
                    winnerstr = getString(R.string.defeatstr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.defeat_sound);
                    }
                } else if (mWinner == 3) {
                    winnerstr = getString(R.string.drawstr);
                    if(sound_on)
                    {
                        playResultSound(R.raw.victory_sound);
                    }
                }

                ((TextView) findViewById(R.id.victorydefeatdrawtext)).setText(winnerstr);

                //Current level and new level text:

                int currentlevel = mUserstats.getInt("Level");

                ((TextView) findViewById(R.id.currentleveltext)).setText(getString(R.string.leveltxt).concat(" " + Integer.toString(currentlevel)));
                ((TextView) findViewById(R.id.currentleveltextplusone)).setText(getString(R.string.leveltxt).concat(" " + Integer.toString(currentlevel + 1)));

                //Progress bar
                ((ProgressBar) findViewById(R.id.progressBar)).setMax(mUserstats.getInt("Level") * 50);
                ((ProgressBar) findViewById(R.id.progressBar)).setProgress(mUserstats.getInt("Exp"));
            }


            // This checks the local player's level even in the replay branch, whose bar above
            // shows the opponent's stats.
            if(mUserstats.getInt("Level") >= MAX_LEVEL) {
                ((TextView) findViewById(R.id.expgainedtext)).setText(R.string.maxlevel_txt);
            }
            else
                {
                    ((TextView) findViewById(R.id.expgainedtext)).setText("+".concat(Integer.toString(ExperienceGiven)).concat("EXP"));
            }

            ((TextView) findViewById(R.id.bytesgainedtext)).setText("+".concat(Integer.toString(AttackerBytesWon)).concat(" BYTES"));

            // With no pixels won, the pixel entry is hidden and the row's weight sum shrinks to 1
            // to fit the single remaining entry.
            if(AttackerPixelsWon > 0)
            {
                ((TextView) findViewById(R.id.pixelsgainedtext)).setText("+".concat(Integer.toString(AttackerPixelsWon)).concat(" PIXELS"));
            }
            else
            {
                ((LinearLayout) findViewById(R.id.bytespixelslayout)).setWeightSum(1.0f);
                findViewById(R.id.pixelsgainedimg).setVisibility(View.GONE);
                findViewById(R.id.pixelsgainedtext).setVisibility(View.GONE);
            }

            // Removing this view reveals the filled-in result screen. onDefenderUserstatsUpdated
            // removes it again after the uploads, which has no further effect.
            findViewById(R.id.hider).setVisibility(View.GONE);

        } catch (Exception e) {
            // A missing key or other failure anywhere above is only logged, and the rest of the
            // screen update is skipped.
            e.printStackTrace();
        }

    }

    /** Plays a result sound once and releases its player when it has finished. */
    private void playResultSound(int soundid) {
        MediaPlayer mp = MediaPlayer.create(this, soundid);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * This is the shared failure path for every request. It takes the dialog down and shows a
     * short error toast, but does not set the rewards flag, so a later onStart runs the whole
     * chain again.
     */
    public void onServerError() {
        dismissAnimatedDialog();
        Toast.makeText(this, getString(R.string.default_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called after the attacker's stats have been stored both on the server and locally. Only PVP
     * has a second player to store.
     */
    public void onAttackerUserstatsUpdated() {

        if (mBattleType == AttackActivity.BattleType.PVP) {
            new UpdateUserStats(mUserstatsDefender, false).execute(new ServerUtils());
        } else {
            onDefenderUserstatsUpdated();
        }


    }

    /**
     * Last step of the chain. Setting the flag here means it is true only after every upload
     * needed for this battle type has succeeded.
     */
    public void onDefenderUserstatsUpdated()
    {
        dismissAnimatedDialog();
        findViewById(R.id.hider).setVisibility(View.GONE);
        mRewardsAlreadyGiven = true;
    }

    /*
     * onBackPressed()
     * Handles if the back button of the device is pressed.
     */
    @Override
    public void onBackPressed() {
        // The base call already finishes the activity. The explicit finish only repeats that.
        super.onBackPressed();
        finish();
    }

    /**
     * Takes a View so it can serve as a click handler, and sends the tap through the same path as
     * the device back button.
     */
    public void onclickbacktomenu(View v)
    {
        onBackPressed();
    }


    /*
     * Adds exp to the attacker. If the attacker is at MAX_LEVEL, exp is pinned to the max.
     * If the exp reaches the threshold for the current level (level * 50), the attacker
     * levels up, keeps the surplus exp and receives a pixel reward.
     */
    private void GiveExpToAttacker(int amount)
    {
        // This only changes mUserstats in memory. The caller's later UpdateUserStats upload stores
        // it, so it must run before that upload starts.
        try {
            int oldexpattacker = mUserstats.getInt("Exp");
            int oldlevelattacker = mUserstats.getInt("Level");

            if(oldlevelattacker < MAX_LEVEL) {
                oldexpattacker += amount;

                // At most one level is gained per call, and the surplus is kept. For example,
                // level 4 with 180 exp plus 30 gives 210 ≥ 200, so the player reaches level 5 with
                // 10 exp and a reward of 5*4 = 20 pixels.
                if (oldexpattacker >= (oldlevelattacker * 50)) {
                    //Level up!
                    int rewardlvl = (oldlevelattacker + 1) * 4;
                    // The pixel reward grows by 4 per level until it is capped. The cap first
                    // applies when reaching level 38, where 38*4 = 152.
                    if(rewardlvl > 150)
                    {
                        rewardlvl = 150;
                    }

                    //Show dialog
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    // The level-up dialog is shown straight away, on top of the loading dialog,
                    // and is closed with its OK button or by cancelling.
                    final View view = layoutInflater.inflate(R.layout.level_up_dialog_layout, null);
                    AlertDialog alertD = new AlertDialog.Builder(this).create();
                    FrameLayout buttonOk = (FrameLayout) view.findViewById(R.id.button_ok);

                    ((TextView) view.findViewById(R.id.subbody_text)).setText(getString(R.string.rewardslevelup_txt).concat(Integer.toString(rewardlvl)).concat(" PIXELS"));

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertD.dismiss();
                        }
                    });

                    alertD.setCancelable(true);
                    alertD.setView(view);

                    alertD.show();

                    //Apply rewards:
                    mUserstats.put("SpecialCoins", mUserstats.getInt("SpecialCoins") + rewardlvl);
                    //Apply new level/exp:
                    mUserstats.put("Exp", oldexpattacker - (oldlevelattacker * 50));
                    mUserstats.put("Level", oldlevelattacker + 1);
                } else {
                    mUserstats.put("Exp", oldexpattacker);
                }
            }
            else
            {
                // Players at or above the cap have their exp set to the cap's threshold whatever
                // amount was passed.
                mUserstats.put("Exp", MAX_LEVEL * 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAnimatedDialog() {
        // The dialog is built once and reused, so a repeated onStart only shows it again.
        if(mAnimatedLoadingDialog == null) {
            mAnimatedLoadingDialog = new Dialog(this);
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();

            // It cannot be cancelled, which keeps the screen covered until a request callback
            // takes it down.
            mAnimatedLoadingDialog.setCancelable(false);

            // The frame animation is started on show, so it runs only while the dialog is visible.
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    animation.start();
                }
            });
        }

        // This guard stops a second show call while the dialog is already up.
        if(!mAnimatedLoadingDialog.isShowing()) {
            mAnimatedLoadingDialog.show();
        }
    }


    public void dismissAnimatedDialog()
    {
        // The null check lets this be called even if the dialog was never created.
        if(mAnimatedLoadingDialog != null) {
            mAnimatedLoadingDialog.dismiss();
        }
    }



    /**
     * Fetches the opponent's stats on a background thread and then stores them in
     * mUserstatsDefender. A missing server reply or bad JSON sets errored, which sends
     * onPostExecute to onServerError instead of the next step.
     */
    protected class GetUserStats extends AsyncTask<ServerUtils, Long, JSONObject> {

        JSONObject userStats = null;
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(ServerUtils... params) {
            JSONObject jsstats = null;

            String userid = null;

            try {
                // Replays fetch the attacker's stats. Every other battle type fetches the
                // defender's.
                if(mBattleType == AttackActivity.BattleType.REPLAY || mBattleType == AttackActivity.BattleType.REPLAYDUEL)
                {
                    userid = mBattleData.getString("attackerid");
                }
                else userid = mBattleData.getString("defenderid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty id skips the request. It returns null without setting errored, so
            // mUserstatsDefender becomes null.
            if(!"".equals(userid))
            {
                JSONObject soutput = params[0].gridServerFunction("getorinituserdata", "{\"user_id\":" + JSONObject.quote(userid) + "}");

                try {
                    if(soutput != null) {
                        // The server wraps the stats in a "response" field, which is converted to
                        // a string and parsed again as an object.
                        jsstats = new JSONObject(soutput.get("response").toString());
                    }
                    else
                    {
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
            if(errored)
            {
                onServerError();
            }
            else {
                userStats = jsonObject;
                // The opponent's stats must be set before onUserStatsInOrder starts the
                // reward-table fetch, which leads to code that reads them.
                mUserstatsDefender = userStats;
                onUserStatsInOrder();
            }
        }
    }


    /**
     * Fetches the local player's stats by the stored user id with the same server function and
     * error handling as GetUserStats, then starts the chain through onPlayerStatsCurrentlyInOrder.
     */
    protected class GetCurrentUserStats extends AsyncTask<ServerUtils, Long, JSONObject> {

        JSONObject userStats = null;
        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(ServerUtils... params) {
            JSONObject jsstats = null;

            String userid = UserManager.getInstance().getLocalUserID(EndOfCombatActivity.this);

            // As in GetUserStats, an empty id returns null without an error, and
            // onPlayerStatsCurrentlyInOrder then saves that null.
            if(!"".equals(userid))
            {

                JSONObject soutput = params[0].gridServerFunction("getorinituserdata", "{\"user_id\":" + JSONObject.quote(userid) + "}");

                try {
                    if(soutput != null) {
                        jsstats = new JSONObject(soutput.get("response").toString());
                    }
                    else
                    {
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
            if(errored)
            {
                onServerError();
            }
            else {
                onPlayerStatsCurrentlyInOrder(jsonObject);
            }
        }
    }

    /**
     * Fetches the reward table with an empty argument. The "response" field is parsed as an array
     * of entries with BattleType, Bytes and Pixels.
     */
    protected class GetRewardsData extends AsyncTask<ServerUtils, Long, JSONArray> {

        Boolean errored = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray myrewards = null;

            // Network work happens in doInBackground. The onPostExecute callbacks run on the UI
            // thread, where the screen is updated.
            JSONObject soutput = params[0].gridServerFunction("getRewardsPricesData", "");

            try {
                if(soutput != null) {
                    myrewards = new JSONArray(soutput.get("response").toString());
                }
                else
                {
                    errored = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return myrewards;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if(errored)
            {
                onServerError();
            }
            else {
                onRewardsDataRetrieved(jsonArray);
            }
        }
    }


    /**
     * Uploads one player's whole stats object. The attacker flag decides whether a success also
     * saves locally and continues to the defender step, or ends the chain.
     */
    protected class UpdateUserStats extends AsyncTask<ServerUtils, Long, Boolean> {

        JSONObject userStats = null;
        Boolean attacker = false;
        Boolean errored = false;

        public UpdateUserStats(JSONObject userstats, boolean pattacker) {
            userStats = userstats;
            attacker = pattacker;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {
            // The stats object is sent in full under "userdata", so every change made in place
            // before this call is stored together.
            JSONObject soutput = params[0].gridServerFunction("updateuserdata", "{\"userdata\":" + userStats.toString() + "}");
            Boolean response = false;
            try {
                if(soutput != null) {
                    // Success is only a "response" whose string form is exactly "true". Any other
                    // reply counts as a failure, without setting errored.
                    if (soutput.get("response").toString().equals("true")) {
                        response = true;
                    }
                }
                else
                {
                    errored = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Either a failed request or a non-true reply goes to onServerError.
            if(success && !errored) {
                if (attacker) {
                    //Store stats with changes in local storage:
                    UserManager.getInstance().updateLocalUserstats(EndOfCombatActivity.this, userStats);
                    onAttackerUserstatsUpdated();
                } else {
                    onDefenderUserstatsUpdated();
                }
            }
            else
            {
                onServerError();
            }
        }
    }


}
