/*
 * Tests DuelistActivity and RankingActivity once their list is filled from the server's answer.
 * rows waits for the list's adapter and builds each row view directly from it. The duel test then
 * taps the picked opponent's popup entry and checks the DUEL battle handed to combat. The ranking
 * tests check ordering by Elo and that destroying the screen mid-load closes its loading dialog.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import eldaren.gr1d.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

public class DuelistRankingTest extends GameTestBase {

    /** The row views of the list once the server's answer is shown. */
    private static View[] rows(ListView list) {
        // The adapter is set only after the answer arrives, so waiting on it waits for the data.
        until(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        View[] rows = new View[adapter.getCount()];
        // Passing no recycled view makes the adapter build a fresh row each time, without the
        // ListView laying anything out.
        for (int i = 0; i < rows.length; i++) rows[i] = adapter.getView(i, null, list);
        return rows;
    }

    @Test
    public void duelListStartsTheDuelAgainstThePickedOpponent() throws Exception {
        JSONObject stats = newPlayer("Challenger");
        // Grid 2 is stored in slots b1..b9 as 11 down to 3, and Gridselected 2 picks it for the
        // duel.
        for (int i = 1; i <= 9; i++) stats.put("b" + i, 12 - i);
        UserManager.getInstance().updateLocalUserstats(RuntimeEnvironment.getApplication(), stats);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DuelistActivity.class).putExtra("Gridselected", 2);
        DuelistActivity a = Robolectric.buildActivity(DuelistActivity.class, intent).setup().get();

        View picked = null;
        for (View row : rows(a.findViewById(R.id.rankinglistpvp))) {
            // The player's own name must not appear among the opponents offered.
            assertFalse(text(row, R.id.rankname).equals("Challenger"));
            if (text(row, R.id.rankname).equals("CerealKiller")) picked = row;
        }
        picked.findViewById(R.id.ranking_item_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(a.getString(R.string.duel_txt), popup.getMenu().getItem(0).getTitle().toString());
        // The popup's item listener is called directly with the first item, because shadow popups
        // are not shown for clicking.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

        until(a::isFinishing);
        Intent combat = shadowOf(a).getNextStartedActivity();
        assertEquals(CombatVisualizationActivity.class.getName(), combat.getComponent().getClassName());
        assertEquals(AttackActivity.BattleType.DUEL, combat.getSerializableExtra("battletype"));
        JSONObject battle = new JSONObject(combat.getStringExtra("Battledata"));
        // The chosen opponent is expected to have id p1003, and the attacker side must carry the
        // selected grid.
        assertEquals("p1003", battle.getString("defenderid"));
        for (int i = 1; i <= 9; i++) assertEquals(12 - i, battle.getInt("a" + i));
    }

    @Test
    public void rankingListsThePlayersByElo() throws Exception {
        newPlayer("Ranked");
        RankingActivity a = Robolectric.buildActivity(RankingActivity.class).setup().get();
        View[] rows = rows(a.findViewById(R.id.rankinglistpvp));
        int zeroCool = -1, cerealKiller = -1;
        for (int i = 0; i < rows.length; i++) {
            // Rank numbers are one-based and follow the row order.
            assertEquals(String.valueOf(i + 1), text(rows[i], R.id.ranknum));
            if (i > 0) {
                // Elo points never rise going down the list.
                assertTrue(Integer.parseInt(text(rows[i], R.id.rankpoints)) <= Integer.parseInt(text(rows[i - 1], R.id.rankpoints)));
            }
            if (text(rows[i], R.id.rankname).equals("ZeroCool")) zeroCool = i;
            if (text(rows[i], R.id.rankname).equals("CerealKiller")) cerealKiller = i;
        }
        // Both players must be found, with ZeroCool ranked above CerealKiller.
        assertTrue(zeroCool >= 0 && zeroCool < cerealKiller);
    }

    @Test
    public void rankingClosesItsLoadingDialogWhenDestroyedWhileLoading() {
        // An executor that drops every task keeps the loading task from ever running, so the
        // dialog stays open.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<RankingActivity> screen = Robolectric.buildActivity(RankingActivity.class).setup();
        assertTrue(screen.get().mAnimatedLoadingDialog.isShowing());
        // Destroying the screen while it is still loading must close the dialog it opened.
        screen.pause().stop().destroy();
        assertFalse(screen.get().mAnimatedLoadingDialog.isShowing());
    }
}
