/*
 * Tests the screen where a player fills the nine cells of a grid with haxes they own, saves it,
 * switches between grids and optimizes cards. Before each test a new player signs in; the first
 * grid then holds haxes 2 to 10. The screen is driven through clicks on its views and dialogs. The
 * helpers then compare what the screen shows with the stats and haxes on the server and on the
 * device. Some tests turn off the server or stop the background tasks to check that the loading
 * dialog is closed on failure and when the screen is destroyed.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GridActivityTest extends GameTestBase {

    /**
     * This is the JSON body {"user_id":"…"} for the signed-in player, reused by the server
     * helpers; give() puts hax_id inside it.
     */
    private String user;

    @Before
    public void signIn() throws Exception {
        MusicManager.release();
        // newPlayer fills cells a1 to a9 with the owned haxes at index 1 to 9, skipping index 0,
        // so grid 1 starts as 2 to 10.
        user = "{\"user_id\":\"" + newPlayer("Grid" + System.nanoTime()).getString("UserID") + "\"}";
    }

    @Test
    public void picksAnOwnedHaxIntoACellAndSavesTheGrid() throws Exception {
        GridActivity a = open();
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10), cells(a));
        // Owned are 1-11, one each; 2-10 are on the grid, so Empty and Spike Shell are left to pick.
        a.<GridView>findViewById(R.id.gridview).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(1, 11), offered(a));
        pick(a, 0, 11);
        assertEquals(11, (int) cells(a).get(0));
        // The asterisk marks unsaved changes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.asterisk_text).getVisibility());

        tap(a, R.string.save_txt);
        // Saving goes through the server, so the test waits for the toast that the update has
        // finished.
        until(() -> a.getString(R.string.textUserDataUpdated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, serverStats().getInt("a1"));
        assertEquals(11, UserManager.getInstance().getUserstatsFromLocal(a).getInt("a1"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.asterisk_text).getVisibility());
    }

    @Test
    public void allowsAtMostThreeOfEachSpecialKindInAGrid() throws Exception {
        // Direct damage, stun, disable, heal and reset, five of each owned.
        int[] kinds = {11, 14, 13, 6, 16};
        // messages[k] is the toast expected when a fourth hax of kinds[k] is picked; the two
        // arrays are paired by index.
        int[] messages = {R.string.cantmorethan3disablers, R.string.cantmorethan3stuns,
                R.string.cantmorethan3disablerss, R.string.cantmorethan3healers, R.string.cantmorethan3resets};
        // Five of each are owned, so only the limit of three can stop the fourth pick.
        for (int hax : kinds) give(hax, 5);
        GridActivity a = open();
        for (int k = 0; k < kinds.length; k++) {
            // The reset empties every cell to hax 1, so each kind starts from a grid that holds
            // none of it.
            tap(a, R.string.reset_txt);
            for (int cell = 0; cell < 3; cell++) pick(a, cell, kinds[k]);
            // Clearing the toasts makes sure the one read next comes from the fourth pick.
            ShadowToast.reset();
            pick(a, 3, kinds[k]);
            assertEquals(a.getString(messages[k]), ShadowToast.getTextOfLatestToast());
            // The refused pick leaves cell 3 as it was after the reset, which is hax 1.
            assertEquals(1, (int) cells(a).get(3));
            // The limit is per kind: another kind still goes in.
            int other = kinds[(k + 1) % kinds.length];
            pick(a, 3, other);
            assertEquals(other, (int) cells(a).get(3));
        }
    }

    @Test
    public void asksBeforeUnsavedChangesAreLost() throws Exception {
        GridActivity a = open();
        // Saving with no changes only shows that the grid is saved.
        tap(a, R.string.save_txt);
        assertEquals(a.getString(R.string.text_grid_saved), ShadowToast.getTextOfLatestToast());

        tap(a, R.string.reset_txt);
        assertEquals(View.VISIBLE, a.findViewById(R.id.asterisk_text).getVisibility());
        // With unsaved changes, back asks first; cancel keeps the screen open.
        a.onBackPressed();
        prompt(a, R.string.subbody2unsaved_txt).findViewById(R.id.buttonCancelgotoStore).performClick();
        assertFalse(a.isFinishing());
        // Switching grids asks too; cancel leaves grid 1 shown with its reset still in place.
        a.findViewById(R.id.buttongrid2).performClick();
        prompt(a, R.string.unsaved_subbody4_txt).findViewById(R.id.buttonCancelgotoStore).performClick();
        assertEquals(1, (int) cells(a).get(0));
        a.findViewById(R.id.buttongrid2).performClick();
        // Confirming throws the edits away and shows grid 2, whose nine cells all hold hax 1.
        prompt(a, R.string.unsaved_subbody4_txt).findViewById(R.id.button_gotostore).performClick();
        assertEquals(Collections.nCopies(9, 1), cells(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.asterisk_text).getVisibility());

        // Without changes grid 1 opens at once, as stored: the reset is gone.
        a.findViewById(R.id.buttongrid1).performClick();
        assertNull(shown());
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10), cells(a));

        a.findViewById(R.id.buttongrid2).performClick();
        pick(a, 0, 11);
        a.findViewById(R.id.defending_iconbutton).performClick();
        prompt(a, R.string.unsavedsubbody3_txt).findViewById(R.id.button_gotostore).performClick();
        assertEquals(1, serverStats().getInt("DefenseGrid"));

        // The store, through the lock, asks too.
        a.findViewById(R.id.buttongrid3locked).performClick();
        shown().findViewById(R.id.button_gotostore).performClick();
        prompt(a, R.string.subbody_unchanged_txt).findViewById(R.id.button_gotostore).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void grids3And4AreLockedUnlessVipAndTheLockOffersTheStore() throws Exception {
        GridActivity a = open();
        // For a player who is not VIP, grids 3 and 4 are hidden and their locked buttons stand in
        // their place.
        assertEquals(View.GONE, a.findViewById(R.id.buttongrid3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttongrid4).getVisibility());
        a.findViewById(R.id.buttongrid4locked).performClick();
        shown().findViewById(R.id.buttonCancelgotoStore).performClick();
        // Cancelling the lock's dialog starts no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.buttongrid4locked).performClick();
        shown().findViewById(R.id.button_gotostore).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // isVip unlocks grids 3 and 4; c1 is the first cell of grid 3, as a1 is for grid 1 and b1
        // for grid 2.
        setStats(serverStats().put("isVip", 1).put("c1", 11));
        GridActivity vip = open();
        assertEquals(View.GONE, vip.findViewById(R.id.buttongrid3locked).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.buttongrid4).getVisibility());
        vip.findViewById(R.id.buttongrid3).performClick();
        assertEquals(11, (int) cells(vip).get(0));
    }

    @Test
    public void setsTheShownGridToDefend() throws Exception {
        GridActivity a = open();
        // A new player defends with grid 1.
        assertEquals(View.VISIBLE, a.findViewById(R.id.defending1).getVisibility());
        a.findViewById(R.id.buttongrid2).performClick();
        a.findViewById(R.id.defending_iconbutton).performClick();
        // Setting the defending grid goes through the server, so the test waits until the marker
        // moves to grid 2.
        until(() -> a.findViewById(R.id.defending2).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.defending1).getVisibility());
        assertEquals(2, serverStats().getInt("DefenseGrid"));
        assertEquals(2, UserManager.getInstance().getUserstatsFromLocal(a).getInt("DefenseGrid"));

        // Without changes back goes home at once.
        a.onBackPressed();
        assertNull(shown());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void optimizesACardForPixelsOrSaysThereAreTooFew() throws Exception {
        GridActivity a = open();
        tap(a, R.string.collection_txt);
        // Owned 10 of the 23 haxes (Empty not counted).
        assertEquals("10/23", a.<TextView>findViewById(R.id.collection_count_text).getText().toString());
        GridView collection = a.findViewById(R.id.grid_view_collection);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), ids(collection));
        // Script Kiddie costs 2: level 1 to 2 for 2 pixels of the 30.
        collection.performItemClick(null, 5, 7);
        AlertDialog card = shown();
        assertEquals("Script Kiddie", text(card, R.id.card_haxname));
        assertEquals("(-2 PIXELS)", text(card, R.id.optimizepixelstext));
        card.findViewById(R.id.optimizebutton).performClick();
        // The wait ends once a dialog with an OK button, the success message, is showing.
        until(() -> shown() != null && shown().findViewById(R.id.button_ok) != null);
        assertEquals(a.getString(R.string.optimizedsuccess_txt) + " 2!", text(shown(), R.id.subbody_text));
        // Optimizing raised the hax to level 2 and took 2 of the 30 pixels, leaving 28.
        assertEquals(2, owned(7).getInt("Level"));
        assertEquals(28, serverStats().getInt("SpecialCoins"));
        shown().findViewById(R.id.button_ok).performClick();
        // Back on the card, the next level costs 4 pixels.
        assertEquals("(-4 PIXELS)", text(shown(), R.id.optimizepixelstext));

        // With 3 pixels the 4-pixel optimization cannot be paid.
        setStats(serverStats().put("SpecialCoins", 3));
        shown().findViewById(R.id.optimizebutton).performClick();
        until(() -> shown() != null);
        // The refusal comes as a toast; the card stays open and neither the level nor the pixels
        // change.
        assertEquals(a.getString(R.string.notenoughmoney_string), ShadowToast.getTextOfLatestToast());
        assertEquals("Script Kiddie", text(shown(), R.id.card_haxname));
        assertEquals(2, owned(7).getInt("Level"));
        assertEquals(3, serverStats().getInt("SpecialCoins"));
    }

    @Test
    public void keepsTheShownGridAndItsUnsavedEditsWhenTheScreenComesBack() throws Exception {
        ActivityController<GridActivity> screen = Robolectric.buildActivity(GridActivity.class).setup();
        GridActivity a = screen.get();
        until(() -> a.<GridView>findViewById(R.id.gridview).getAdapter() != null);
        a.findViewById(R.id.buttongrid2).performClick();
        pick(a, 0, 11);

        // The screen goes through pause, stop and restart in the same instance, so the shown grid
        // and its edits must survive without saved state.
        screen.pause().stop().restart().start().resume();
        until(() -> !a.mAnimatedLoadingDialog.isShowing());
        assertEquals(11, (int) cells(a).get(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.asterisk_text).getVisibility());
        tap(a, R.string.save_txt);
        until(() -> a.getString(R.string.textUserDataUpdated).equals(ShadowToast.getTextOfLatestToast()));
        // The save writes only the shown grid 2: b1 becomes 11 while a1 keeps 2.
        assertEquals(11, serverStats().getInt("b1"));
        assertEquals(2, serverStats().getInt("a1"));
    }

    @Test
    public void withNoStoredStatsGoesBackHome() {
        // Removing the stored stats leaves the screen nothing to build the grids from.
        prefs().edit().remove("userstats").commit();
        GridActivity a = Robolectric.buildActivity(GridActivity.class).setup().get();
        until(a::isFinishing);
        assertFalse(a.mAnimatedLoadingDialog.isShowing());
        assertEquals(a.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The sync templates that Home and the signed-in screens are built on. */
    @Test
    public void syncTemplatesCloseTheLoadingDialogWhenTheServerDoesNotAnswer() throws Exception {
        withNoServer(() -> {
            for (Class<? extends Activity> template : Arrays.asList(
                    BaseGridActivityNoSignInTemplate.class, BaseGridActivityTemplate.class)) {
                // The toasts are cleared so the wait below ends on this template's toast, not the
                // last one's.
                ShadowToast.reset();
                Activity a = Robolectric.buildActivity(template).setup().get();
                until(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals("Oops there was a problem :(", ShadowToast.getTextOfLatestToast());
                assertFalse(loading(a).isShowing());
            }
        });
    }

    @Test
    public void signedInTemplateClosesTheLoadingDialogOnAFailedSignInAndWhenDestroyed() throws Exception {
        String player = System.getProperty("gr1d.player");
        // Without the gr1d.player property the sign-in fails and the not-logged-in dialog appears.
        System.clearProperty("gr1d.player");
        BaseGridActivityTemplate failed = Robolectric.buildActivity(BaseGridActivityTemplate.class).setup().get();
        until(() -> failed.diagNotLoggedIn.isShowing());
        assertFalse(failed.mAnimatedLoadingDialog.isShowing());

        // Destroyed, e.g. rotated, while the sync still waits for the server.
        System.setProperty("gr1d.player", player);
        // An executor that runs nothing keeps every AsyncTask waiting, so the sync is still
        // pending when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<? extends Activity> template : Arrays.asList(
                BaseGridActivityTemplate.class, BaseGridActivityNoSignInTemplate.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(template).setup();
            Dialog loading = loading(screen.get());
            assertTrue(loading.isShowing());
            screen.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }

    // Test helpers

    private GridActivity open() {
        GridActivity a = Robolectric.buildActivity(GridActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GridActivity.class)).setup().get();
        // The grid adapter is set only after the background load, so open() waits for it.
        until(() -> a.<GridView>findViewById(R.id.gridview).getAdapter() != null);
        return a;
    }

    private static Dialog loading(Activity template) {
        // The two templates share no type that holds the dialog, so each one's field is read by
        // its own class.
        return template instanceof BaseGridActivityTemplate
                ? ((BaseGridActivityTemplate) template).mAnimatedLoadingDialog
                : ((BaseGridActivityNoSignInTemplate) template).mAnimatedLoadingDialog;
    }

    private static List<Integer> ids(GridView view) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) ids.add(((Hax) view.getItemAtPosition(i)).HaxID);
        return ids;
    }

    private static List<Integer> cells(GridActivity a) {
        return ids(a.findViewById(R.id.gridview));
    }

    private static List<Integer> offered(GridActivity a) {
        return ids(a.findViewById(R.id.gridviewselector));
    }

    /** Taps the cell, then the hax in the selection. */
    private static void pick(GridActivity a, int cell, int haxId) {
        a.<GridView>findViewById(R.id.gridview).performItemClick(null, cell, 0);
        GridView selector = a.findViewById(R.id.gridviewselector);
        // haxId must be among the haxes offered; otherwise indexOf gives -1.
        selector.performItemClick(null, offered(a).indexOf(haxId), haxId);
    }

    /** Taps the visible view that shows the text. */
    private static void tap(GridActivity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The first view found with the text gets the click; if no view has it, get(0) throws.
        found.get(0).performClick();
    }

    private static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has been dismissed counts as none, so callers can poll until a new one
        // shows.
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown unsaved-changes prompt, told apart by its sub-body. */
    private static AlertDialog prompt(GridActivity a, int subbody) {
        // The sub-body is asserted first, so a wrong prompt fails here before any of its buttons
        // is clicked.
        assertEquals(a.getString(subbody), text(shown(), R.id.subbody_text));
        return shown();
    }

    /** Gives the player haxes on the server and stores their haxes again, as the app's sync does. */
    private void give(int haxId, int times) throws Exception {
        // Replacing the closing brace turns {"user_id":"x"} into {"user_id":"x","hax_id":11} for
        // each gift.
        for (int i = 0; i < times; i++) server("givehaxtouser", user.replace("}", ",\"hax_id\":" + haxId + "}"));
        // The device copy of the haxes is refreshed, since the screen reads the haxes from there.
        UserManager.getInstance().updateLocalUserHaxs(RuntimeEnvironment.getApplication(),
                new JSONArray(server("getuserhaxs", user)));
    }

    private void setStats(JSONObject changed) throws Exception {
        server("updateuserdata", "{\"userdata\":" + changed + "}");
        // The server is read back after the write, so the stats on the device match the server's
        // when the next screen opens.
        UserManager.getInstance().updateLocalUserstats(RuntimeEnvironment.getApplication(), serverStats());
    }

    private JSONObject owned(int haxId) throws Exception {
        JSONArray haxs = new JSONArray(server("getuserhaxs", user));
        for (int i = 0; i < haxs.length(); i++) {
            if (haxs.getJSONObject(i).getInt("HaxID") == haxId) return haxs.getJSONObject(i);
        }
        // Returns null when the player owns no hax with this id.
        return null;
    }

    private JSONObject serverStats() throws Exception {
        return new JSONObject(server("getorinituserdata", user));
    }
}
