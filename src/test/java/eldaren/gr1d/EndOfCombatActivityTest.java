/*
 * Tests the screen shown after a battle. Each test builds the screen with the winner, the battle
 * type and the ids of both players, then waits for its loading dialog to close. It then checks the
 * shown texts, any level-up dialog, and the stats the server holds for both players. The helpers
 * share one order: create a rival on the server, open the screen, wait until it has loaded, then
 * read the stats back.
 */
package eldaren.gr1d;

import static eldaren.gr1d.AttackActivity.BattleType.AI;
import static eldaren.gr1d.AttackActivity.BattleType.DUEL;
import static eldaren.gr1d.AttackActivity.BattleType.PVP;
import static eldaren.gr1d.AttackActivity.BattleType.REPLAY;
import static eldaren.gr1d.AttackActivity.BattleType.REPLAYDUEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import eldaren.gr1d.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rewards, experience, level-up and ELO at the end of each type of battle. */
public class EndOfCombatActivityTest extends GameTestBase {

    /** A player on the server with the given level and ELO. */
    static String rival(int level, int elo) throws Exception {
        // System.nanoTime keeps each rival id unique, so tests never share a player.
        String id = "rival" + System.nanoTime();
        // The stats are read first so the player exists on the server before the update sets its
        // level and ELO.
        stats(id);
        server("updateuserdata", "{\"userdata\":{\"UserID\":\"" + id + "\",\"Level\":" + level + ",\"elo\":" + elo + "}}");
        return id;
    }

    static JSONObject stats(String id) throws Exception {
        return new JSONObject(server("getorinituserdata", "{\"user_id\":\"" + id + "\"}"));
    }

    /** The screen with the extras CombatVisualizationActivity sends. */
    static ActivityController<EndOfCombatActivity> screen(int winner, AttackActivity.BattleType type, String attacker, String defender) throws Exception {
        // The battle JSON comes from CombatTest, with the attacker and defender ids added on top;
        // the screen uses these ids to find whose stats to change.
        String bd = new JSONObject(CombatTest.battle(CombatTest.nine(2), 1, CombatTest.nine(2), 1))
                .put("attackerid", attacker).put("defenderid", defender).toString();
        // The tests use "winner" 1 for an attacker's win, 2 for a defender's win and 3 for a draw,
        // which show as VICTORY, DEFEAT and DRAW on the attacker's side.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndOfCombatActivity.class)
                .putExtra("winner", winner).putExtra("battledata", bd).putExtra("battletype", type);
        return Robolectric.buildActivity(EndOfCombatActivity.class, intent);
    }

    /** Waits until the screen's loading dialog is gone. */
    static EndOfCombatActivity loaded(EndOfCombatActivity screen) throws Exception {
        // CombatTest.get reads the screen's loading dialog field by its name; the dialog is shown
        // until the server calls have finished.
        Dialog loading = (Dialog) CombatTest.get(screen, "mAnimatedLoadingDialog");
        until(() -> !loading.isShowing());
        return screen;
    }

    /** Opens the screen and waits until it is done. */
    static EndOfCombatActivity end(int winner, AttackActivity.BattleType type, String attacker, String defender) throws Exception {
        // setup() takes the screen through create, start and resume, which starts the server work
        // that loaded() then waits for.
        EndOfCombatActivity screen = loaded(screen(winner, type, attacker, defender).setup().get());
        // The hider is gone once the results are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.hider).getVisibility());
        return screen;
    }

    @Test
    public void pvpVictoryRewardsLevelsUpAndRatesBothPlayers() throws Exception {
        String me = newPlayer("EC1").getString("UserID");
        String rival = rival(6, 1320);
        EndOfCombatActivity screen = end(1, PVP, me, rival);

        assertEquals("VICTORY", text(screen, R.id.victorydefeatdrawtext));
        assertEquals("+36 BYTES", text(screen, R.id.bytesgainedtext));
        assertEquals("+1 PIXELS", text(screen, R.id.pixelsgainedtext));
        // 6/1 levels * 10 + 15 experience passes level 1's 50: level 2 and (1+1)*4 pixels.
        assertEquals("+75EXP", text(screen, R.id.expgainedtext));
        AlertDialog levelUp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(levelUp.isShowing());
        assertEquals("Reward: 8 PIXELS", ((TextView) levelUp.findViewById(R.id.subbody_text)).getText().toString());
        JSONObject mine = stats(me), theirs = stats(rival);
        // Coins start at 500, as the untouched defender shows; the win adds the 36 bytes shown.
        assertEquals(500 + 30 + 6, mine.getInt("Coins"));
        // Pixels start at 30; the win adds 1 and the level-up 8.
        assertEquals(30 + 1 + 8, mine.getInt("SpecialCoins"));
        assertEquals(2, mine.getInt("Level"));
        // The 75 experience minus level 1's 50 leaves 25.
        assertEquals(25, mine.getInt("Exp"));
        assertEquals(1, mine.getInt("SuccessAttacks"));
        assertEquals(1, theirs.getInt("TotalDefenses"));
        assertEquals(500, theirs.getInt("Coins"));
        // K = 800 / 1 battle; the expected score against 320 more points is 0.137.
        assertEquals(1691, mine.getInt("elo"));
        assertEquals(629, theirs.getInt("elo"));
        assertEquals(2, UserManager.getInstance().getUserstatsFromLocal(screen).getInt("Level"));
    }

    @Test
    public void pvpDefeatAndDrawRewardTheDefenderToo() throws Exception {
        String me = newPlayer("EC2").getString("UserID");
        String rival = rival(6, 1320);
        assertEquals("DEFEAT", text(end(2, PVP, me, rival), R.id.victorydefeatdrawtext));
        JSONObject mine = stats(me), theirs = stats(rival);
        // Against the same level-6 rival, a loss pays 10 bytes plus the same 6 as a win, and 6 × 3
        // + 10 experience, with no pixels.
        assertEquals(500 + 10 + 6, mine.getInt("Coins"));
        assertEquals(30, mine.getInt("SpecialCoins"));
        assertEquals(6 * 3 + 10, mine.getInt("Exp"));
        assertEquals(0, mine.getInt("SuccessAttacks"));
        // The defender who won gets 30 bytes and 1 pixel, as the attacker does for a win.
        assertEquals(500 + 30 + 1, theirs.getInt("Coins"));
        assertEquals(1, theirs.getInt("SuccessDefenses"));
        // A loss costs 800 × 0.137 ≈ 109 points, so 1000 becomes 891; the rival gains those 109
        // and goes from 1320 to 1429.
        assertEquals(891, mine.getInt("elo"));
        assertEquals(1429, theirs.getInt("elo"));

        me = newPlayer("EC3").getString("UserID");
        rival = rival(6, 1320);
        assertEquals("DRAW", text(end(3, PVP, me, rival), R.id.victorydefeatdrawtext));
        mine = stats(me);
        theirs = stats(rival);
        // For rewards a draw counts as the attacker's win, and it also counts as the defender's
        // success.
        assertEquals(500 + 30 + 6, mine.getInt("Coins"));
        assertEquals(2, mine.getInt("Level"));
        assertEquals(1, mine.getInt("SuccessAttacks"));
        assertEquals(500 + 30 + 1, theirs.getInt("Coins"));
        assertEquals(1, theirs.getInt("SuccessDefenses"));
        // A draw leaves both ratings alone.
        assertEquals(1000, mine.getInt("elo"));
        assertEquals(1320, theirs.getInt("elo"));
    }

    @Test
    public void aiBattleRewardsGrowWithTheAiLevelAndAWinRaisesIt() throws Exception {
        String me = newPlayer("EC4").getString("UserID");
        EndOfCombatActivity screen = end(2, AI, me, "ai");
        assertEquals("DEFEAT", text(screen, R.id.victorydefeatdrawtext));
        // An AI battle gives no pixels, so the pixels line is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pixelsgainedtext).getVisibility());
        // No level-up dialog appears because 5 experience does not pass level 1's 50.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        JSONObject mine = stats(me);
        // At AI level 1 a loss pays 5 + 1 bytes and 1 + 1 × 4 experience.
        assertEquals(500 + 5 + 1, mine.getInt("Coins"));
        assertEquals(1 + 1 * 4, mine.getInt("Exp"));
        assertEquals(1, mine.getInt("AIcurrentlevel"));
        assertEquals(12, mine.getInt("Lives"));

        // Setting AIcurrentlevel on the server makes the next AI battle one at level 5.
        server("updateuserdata", "{\"userdata\":{\"UserID\":\"" + me + "\",\"AIcurrentlevel\":5}}");
        assertEquals("VICTORY", text(end(1, AI, me, "ai"), R.id.victorydefeatdrawtext));
        mine = stats(me);
        // 20 + round(5^1.1) + 5*2 bytes; 1 + 5*10 experience reaches level 2.
        assertEquals(506 + 36, mine.getInt("Coins"));
        assertEquals(6, mine.getInt("AIcurrentlevel"));
        // Lives go from 12 to 13 with the win.
        assertEquals(13, mine.getInt("Lives"));
        assertEquals(2, mine.getInt("Level"));
        assertEquals(5 + 51 - 50, mine.getInt("Exp"));
        // An AI win gives no pixels of its own; the 8 are the level-up reward.
        assertEquals(30 + 8, mine.getInt("SpecialCoins"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRecreatedScreenGivesNoRewardsAgain() throws Exception {
        String me = newPlayer("EC6").getString("UserID");
        String rival = rival(6, 1320);
        ActivityController<EndOfCombatActivity> controller = screen(1, PVP, me, rival).setup();
        loaded(controller.get());
        // The stats are taken as whole JSON strings after the first screen has loaded, so any
        // later change to any field shows up.
        String mine = stats(me).toString(), theirs = stats(rival).toString();
        // As on a rotation: the state is saved and a new screen is made from it.
        loaded(controller.recreate().get());
        assertEquals(mine, stats(me).toString());
        assertEquals(theirs, stats(rival).toString());
    }

    @Test
    public void anUnreachableServerIsReportedAndEndsTheLoading() throws Exception {
        String me = newPlayer("EC7").getString("UserID");
        String rival = rival(6, 1320);
        // The server address is pointed at a port where nothing answers while the body runs.
        withNoServer(() -> {
            EndOfCombatActivity screen = screen(1, PVP, me, rival).setup().get();
            // The error is reported as exactly one toast, shown once the server call has failed.
            until(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(screen.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
            assertFalse(((Dialog) CombatTest.get(screen, "mAnimatedLoadingDialog")).isShowing());
        });
    }

    @Test
    public void duelsAndReplaysStoreNothingAndReplaysShowTheDefendersSide() throws Exception {
        String me = newPlayer("EC5").getString("UserID");
        String rival = rival(6, 1320);
        // Both players' full stats are kept, to show that nothing changed after four battles.
        String before = stats(me).toString(), rivalBefore = stats(rival).toString();
        assertEquals("VICTORY", text(end(1, DUEL, me, rival), R.id.victorydefeatdrawtext));
        // In a replay the player is the defender: an attacker's win is their defeat.
        EndOfCombatActivity replay = end(1, REPLAY, rival, me);
        assertEquals("DEFEAT", text(replay, R.id.victorydefeatdrawtext));
        // The replay reads the attacker's stats, the other side of the battle.
        assertEquals("LEVEL 6", text(replay, R.id.currentleveltext));
        // A replay that the defender won shows VICTORY to that defender.
        assertEquals("VICTORY", text(end(2, REPLAY, rival, me), R.id.victorydefeatdrawtext));
        assertEquals("DRAW", text(end(3, REPLAYDUEL, rival, me), R.id.victorydefeatdrawtext));
        // Duels, replays and replayed duels leave both players' server stats unchanged.
        assertEquals(before, stats(me).toString());
        assertEquals(rivalBefore, stats(rival).toString());
    }
}
