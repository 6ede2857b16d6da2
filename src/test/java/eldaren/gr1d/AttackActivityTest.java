/*
 * Drives AttackActivity under Robolectric, covering the stats display, mode buttons, store offers,
 * refusals, unfillable grids and the computer grid's cost and level rules. Each test first stores
 * the player's stats on the device with open and then taps a mode button. It then checks the
 * intent the screen hands over, the battle JSON it carries and the stats left on the device.
 * handedOn waits for the activity to finish before reading the started intent, so the checks run
 * only after the hand-over.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttackActivityTest extends GameTestBase {

    /** The attack menu as Home opens it, for the stats stored on the device. */
    private static AttackActivity open(JSONObject stats) {
        // The stats must be stored before the activity is built, because setup takes it through
        // its start-up and the tests read the displayed stats straight after open returns.
        UserManager.getInstance().updateLocalUserstats(ctx(), stats);
        return Robolectric.buildActivity(AttackActivity.class, new Intent(ctx(), AttackActivity.class)).setup().get();
    }

    /** Waits for the screen to hand over and returns the intent it started. */
    private static Intent handedOn(AttackActivity a, Class<?> to) {
        // Until the screen is finishing, no next activity may have been started yet, so reading it
        // earlier could return null.
        until(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void showsStatsAndPvpOnTheChosenGridSpendsAnAttack() throws Exception {
        JSONObject stats = newPlayer("AtkPvp");
        // Grid slots b1..b9 get the values 11 down to 3. Spinner position 1 picks this grid, which
        // the battle's a1..a9 must then carry.
        for (int i = 1; i <= 9; i++) stats.put("b" + i, 12 - i);
        AttackActivity a = open(stats);
        // A fresh player shows AI level 1, 12 of 12 lives, Elo 1000 and 15 of 15 attacks.
        assertEquals(a.getString(R.string.a_aichallengelevel) + " 1", text(a, R.id.currentaileveltxt));
        assertEquals(a.getString(R.string.a_lives) + " 12/12", text(a, R.id.currentlives));
        assertEquals(a.getString(R.string.a_elo) + " 1000", text(a, R.id.currentelo));
        assertEquals(a.getString(R.string.a_attacks_left) + " 15/15", text(a, R.id.currentbattlesleft));

        ((Spinner) a.findViewById(R.id.spinnerGridSelect)).setSelection(1);
        a.onclickpvpbutton(null);
        Intent combat = handedOn(a, CombatVisualizationActivity.class);
        assertEquals(AttackActivity.BattleType.PVP, combat.getSerializableExtra("battletype"));
        JSONObject battle = new JSONObject(combat.getStringExtra("Battledata"));
        assertEquals(stats.getString("UserID"), battle.getString("attackerid"));
        for (int i = 1; i <= 9; i++) assertEquals(12 - i, battle.getInt("a" + i));
        // The PvP battle spends exactly one attack, taking 15 to 14.
        assertEquals(14, UserManager.getInstance().getUserstatsFromLocal(ctx()).getInt("CombatsLeft"));
    }

    @Test
    public void singlePlayerSpendsALifeAndBuildsTheComputersGrid() throws Exception {
        JSONObject stats = newPlayer("Solo");
        AttackActivity a = open(stats);
        a.onclicksingleplayerbutton(null);
        Intent game = handedOn(a, SinglePlayerActivity.class);
        assertEquals(AttackActivity.BattleType.AI, game.getSerializableExtra("battletype"));
        JSONObject battle = new JSONObject(game.getStringExtra("Battledata"));
        // The computer side is marked by the defender id "ai" rather than a player id.
        assertEquals("ai", battle.getString("defenderid"));
        assertEquals("Solo", battle.getString("attackername"));
        for (int i = 1; i <= 9; i++) {
            assertEquals(stats.getInt("a" + i), battle.getInt("a" + i));
            assertEquals(1, battle.getInt("lvla" + i));
            // The player's grid averages cost 1 and level 1; AI level 1 keeps the computer there.
            assertEquals(1, HaxsManager.getInstance().getHax(battle.getInt("d" + i), a).Cost);
            assertEquals(1, battle.getInt("lvld" + i));
        }
        // Single player spends a life rather than an attack, taking 12 to 11.
        assertEquals(11, UserManager.getInstance().getUserstatsFromLocal(ctx()).getInt("Lives"));
    }

    @Test
    public void duelOpensTheDuelListWithTheChosenGrid() throws Exception {
        AttackActivity a = open(newPlayer("Duelist"));
        ((Spinner) a.findViewById(R.id.spinnerGridSelect)).setSelection(3);
        a.onclickduelbutton(null);
        // Spinner position 3 arrives as grid 4, so the extra is one more than the spinner index.
        assertEquals(4, handedOn(a, DuelistActivity.class).getIntExtra("Gridselected", 0));
    }

    @Test
    public void noAttacksOrNoLivesOfferTheStore() throws Exception {
        // The same checks run for both counters: zero attacks blocks PvP and zero lives blocks
        // single player, each with its own dialog title.
        for (String spent : new String[] {"CombatsLeft", "Lives"}) {
            AttackActivity a = open(newPlayer("AtkBroke" + spent).put(spent, 0));
            boolean lives = spent.equals("Lives");
            Runnable tap = lives ? () -> a.onclicksingleplayerbutton(null) : () -> a.onclickpvpbutton(null);
            tap.run();
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(lives ? R.string.nomorelives_title : R.string.nomorepvpattacks_title),
                    ((TextView) offer.findViewById(R.id.title_text)).getText().toString());
            // Cancel must close the offer without starting anything. The second tap reopens the
            // dialog so that the go-to-store button can be tested.
            offer.findViewById(R.id.buttonCancelgotoStore).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
            tap.run();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_gotostore).performClick();
            handedOn(a, StoreActivity.class);
        }
    }

    @Test
    public void aRefusedBattleSaysSoAndSpendsNothing() throws Exception {
        // The server's count is spent though the device still shows one attack and one life.
        JSONObject stats = newPlayer("Refused").put("CombatsLeft", 0).put("Lives", 0);
        // The canned updateuserdata answer carries zero attacks and zero lives, while the device
        // copy is then given one of each.
        server("updateuserdata", "{\"userdata\":" + stats + "}");
        AttackActivity a = open(stats.put("CombatsLeft", 1).put("Lives", 1));
        a.onclickpvpbutton(null);
        // Each refused tap shows one toast, so counting toasts waits for each answer in turn
        // before the next tap.
        until(() -> ShadowToast.shownToastCount() == 1);
        a.onclicksingleplayerbutton(null);
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        JSONObject kept = UserManager.getInstance().getUserstatsFromLocal(ctx());
        // A refused battle leaves the device's counters as they were, one attack and one life.
        assertEquals(1, kept.getInt("CombatsLeft"));
        assertEquals(1, kept.getInt("Lives"));
    }

    @Test
    public void aGridTheDeviceCannotFillIsReportedAndStartsNoGame() throws Exception {
        // The grid holds a Trojan, which is not in the device's list of the player's haxs.
        AttackActivity a = open(newPlayer("AtkStale").put("a5", 12));
        a.onclicksingleplayerbutton(null);
        // The wait ends on a toast or on the screen finishing. A hand-over would therefore also
        // end it and then fail the assertions.
        until(() -> ShadowToast.shownToastCount() == 1 || a.isFinishing());
        assertEquals(a.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The computer's grid for a player grid of these haxs at these levels and this AI level. */
    private static JSONObject aiBattle(int[] grid, int level, int aiLevel) throws Exception {
        // nanoTime gives each case its own player name within one run.
        JSONObject stats = newPlayer("AtkRules" + System.nanoTime()).put("AIcurrentlevel", aiLevel);
        JSONArray owned = new JSONArray();
        for (int i = 0; i < 9; i++) {
            stats.put("a" + (i + 1), grid[i]);
            // Each slot's hax is recorded as owned at the given level, so the activity can fill
            // every slot of the grid.
            owned.put(new JSONObject().put("HaxID", grid[i]).put("Amount", 1).put("Exp", 0).put("Level", level));
        }
        UserManager.getInstance().updateLocalUserHaxs(ctx(), owned);
        AttackActivity a = open(stats);
        // Calling onAIBattleCreated directly skips the button and the life spend, so only the grid
        // building is tested.
        a.onAIBattleCreated(stats, 1);
        return new JSONObject(handedOn(a, SinglePlayerActivity.class).getStringExtra("Battledata"));
    }

    @Test
    public void computerGridCostAndLevelFollowTheAiLevel() throws Exception {
        // The expected values fit the computer level being the average level minus 2 plus the AI
        // level. Case one gives 3 - 2 + 4 = 5, case two gives 6, which passes 5 so the cost rises
        // and the level restarts at 1, case three gives 13, which becomes 5 + (13 - 5) / 2 = 9,
        // and the sparse case gives 0, floored to 1.
        int[] cost1 = {2, 3, 4, 5, 6, 2, 3, 4, 5};
        int[] cost5 = {19, 20, 22, 23, 19, 20, 22, 23, 19};
        // Empty slots count in the average: four cost-5 haxs over nine slots average cost 2.
        int[] sparse = {19, 20, 22, 23, 1, 1, 1, 1, 1};
        // {grid, level, AI level, computer's cost, computer's level}
        Object[][] cases = {
            {cost1, 3, 4, 1, 5},   // two below the average level, one up per AI level
            {cost1, 3, 5, 2, 1},   // past level 5 the cost goes up and the level restarts
            {cost5, 5, 10, 5, 9},  // at cost 5 the level passes 5 and then climbs at half rate
            {sparse, 1, 1, 2, 1},  // the level floors at 1
        };
        for (Object[] c : cases) {
            JSONObject battle = aiBattle((int[]) c[0], (int) c[1], (int) c[2]);
            for (int i = 1; i <= 9; i++) {
                // All nine computer slots must match, not just their average.
                assertEquals(c[3], HaxsManager.getInstance().getHax(battle.getInt("d" + i), ctx()).Cost);
                assertEquals(c[4], battle.getInt("lvld" + i));
            }
        }
    }
}
