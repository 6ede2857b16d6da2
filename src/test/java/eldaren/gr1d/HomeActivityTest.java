/*
 * Drives the home screen, the simple tutorial and the signed-in grid template under Robolectric,
 * against the game server that the server helper calls. Most tests create a player with newPlayer
 * and change that player on the server. They then build HomeActivity through home(), which waits
 * for the sync to hide the homehider cover. Only then do they check text views, preferences,
 * toasts, dialogs and the next started screen. Steps share state through the app's preferences
 * (prefs()), the UserManager singleton and the gr1d.player system property, which the tests set or
 * clear to choose or deny the signed-in player.
 */
package eldaren.gr1d;

import static eldaren.gr1d.SignInAndUpdateTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Home, the simple tutorial, and the signed-in sync template. */
public class HomeActivityTest extends GameTestBase {

    @Before
    public void quiet() {
        // Runs before every test so that music state left by an earlier test's activities does not
        // carry into this one.
        MusicManager.release();
        MusicManager.setcontinueMusic(false);
    }

    /** Home as UpdateActivity opens it, once its sync has shown the home screen. */
    private static HomeActivity home() {
        // setup() runs create, start and resume, but the sync finishes later, so the helper polls
        // with until instead of asserting straight away.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        until(() -> home.findViewById(R.id.homehider).getVisibility() == View.GONE);
        return home;
    }

    @Test
    public void homeSyncsShowsThePlayerRefreshesAndAsksBeforeLeaving() throws Exception {
        // The same {"user_id": ...} body is reused for every server call about this player.
        String id = newPlayer("HomeNeo").getString("UserID");
        String user = "{\"user_id\":\"" + id + "\"}";
        // Changed on the server only, so the screen shows them only if it syncs.
        server("buy5Lives5AttacksFor20Pixels", user);
        // Hax 21 is given on the server only; the local-haxs check below passes only if the sync
        // copied the server's haxs to the device.
        server("givehaxtouser", "{\"user_id\":\"" + id + "\", \"hax_id\":21}");
        HomeActivity home = home();
        assertEquals("HomeNeo", text(home, R.id.textUsername));
        assertEquals("ID:" + id, text(home, R.id.textId));
        // These money and pixel values are the server's after the purchase made above, not what
        // the device held before.
        assertEquals("500", text(home, R.id.textMoney));
        assertEquals("10", text(home, R.id.textPixels));
        assertEquals("1", text(home, R.id.leveltextview));
        assertEquals(home.getString(R.string.logsnew_txt), text(home, R.id.buttonLogs));
        assertTrue(UserManager.getInstance().getUserHaxsFromLocal(home).toString().contains("\"HaxID\":21"));
        assertEquals(View.GONE, home.findViewById(R.id.iconVip).getVisibility());

        // Pulling down refreshes: the player has since become VIP, and may toggle turbo.
        JSONObject stats = new JSONObject(server("getorinituserdata", user)).put("isVip", 1);
        server("updateuserdata", "{\"userdata\":" + stats + "}");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipelayout);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; reading it
        // by reflection lets the test call onRefresh as a pull-down would, and this breaks if the
        // library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner is on at once and off once the main looper has run the tasks due within one
        // second.
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());
        until(() -> home.findViewById(R.id.iconVip).getVisibility() == View.VISIBLE);
        // Each tap flips the turbomode preference: the first sets it true and shows the fast-speed
        // toast, the second sets it false again.
        home.findViewById(R.id.iconVip).performClick();
        assertTrue(prefs().getBoolean("turbomode", false));
        assertEquals(home.getString(R.string.turbospeed_txt) + home.getString(R.string.fastspeed_txt),
                ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.iconVip).performClick();
        assertFalse(prefs().getBoolean("turbomode", true));

        // Negative goes first so that Home is still open when back is pressed the second time.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            home.onBackPressed();
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.text_exit_app), shadowOf(exit).getMessage().toString());
            exit.getButton(button).performClick();
            until(() -> !exit.isShowing());
            // Only the positive answer finishes Home; negative just closes the exit dialog.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, home.isFinishing());
        }
        // The name animation of both syncs has stopped with the exit.
        assertFalse(home.mhandler.hasMessages(0));
    }

    @Test
    public void theNameAnimationStopsWhenHomeIsDestroyed() throws Exception {
        newPlayer("HomeCypher");
        // The controller is kept, unlike in home(), so the test can drive pause, stop and destroy
        // afterwards.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        until(() -> screen.get().findViewById(R.id.homehider).getVisibility() == View.GONE);
        screen.pause().stop().destroy();
        // No pending message 0 on mhandler may remain once the activity is destroyed.
        assertFalse(screen.get().mhandler.hasMessages(0));
    }

    @Test
    public void homeButtonsAndDrawer() throws Exception {
        String id = newPlayer("HomeTrin").getString("UserID");
        HomeActivity home = home();
        View v = home.findViewById(R.id.textId);
        // Parallel arrays: clicking buttons[i] must start opens[i].
        int[] buttons = {R.id.buttonAttack, R.id.buttonLogs, R.id.buttonGrid, R.id.buttonStore};
        Class<?>[] opens = {AttackActivity.class, LogsActivity.class, GridActivity.class, StoreActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Attack and logs keep Home on the back stack; grid finishes it.
            assertEquals(i == 3, home.isFinishing());
            home.findViewById(buttons[i]).performClick();
            // next consumes the started intent, so each pass reads only the one its own click
            // produced.
            assertEquals(opens[i].getName(), next(home));
        }
        // The click handlers are called directly, with the ID text view passed as the clicked
        // view.
        home.onclicktutorial(v);
        assertEquals(SimpleTutorialActivity.class.getName(), next(home));
        home.onclickleaderboard(v);
        assertEquals(RankingActivity.class.getName(), next(home));

        home.onclickoptions(v);
        assertEquals(home.getString(R.string.text_music_ON), text(home, R.id.text_musiconoff));
        // Turning music off both stores musicon as false and swaps the options label to the OFF
        // text.
        home.onclickmusiconoff(v);
        assertFalse(prefs().getBoolean("musicon", true));
        assertEquals(home.getString(R.string.text_music_OFF), text(home, R.id.text_musiconoff));

        home.onclicksupport(v);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // send action is read from there.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the player's ID so that support mail can be traced to the account.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("ID:" + id));

        home.onclickeditusername(v);
        saveName("HomeTrin2");
        // The new name appears only after the server has accepted it, so the toast and server
        // checks wait for it.
        until(() -> "HomeTrin2".equals(text(home, R.id.textUsername)));
        assertEquals(home.getString(R.string.textUserDataUpdated), ShadowToast.getTextOfLatestToast());
        assertTrue(server("getorinituserdata", "{\"user_id\":\"" + id + "\"}").contains("\"HomeTrin2\""));

        // Logging out sets firsttime back to true and returns to the login screen.
        home.onclicklogout(v);
        assertTrue(prefs().getBoolean("firsttime", false));
        assertEquals(MainActivity.class.getName(), next(home));
    }

    /** Types the name into the latest username dialog and taps save. */
    private static void saveName(String name) {
        // Takes the most recent AlertDialog, so it must run after the username dialog is shown and
        // before any other dialog opens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editableTextboxUsername)).setText(name);
        dialog.findViewById(R.id.buttonSaveUsername).performClick();
    }

    @Test
    public void aNewUserGetsNineOwnedHaxsAndMustGiveAFreeNameThenTheTutorialOpens() throws Exception {
        // Another player, renamed HomeTaken and with NewUser 0, makes that name taken on the
        // server so it is refused below.
        JSONObject other = new JSONObject(server("getorinituserdata", "{\"user_id\":\"home-taken\"}"));
        server("updateuserdata", "{\"userdata\":" + other.put("Username", "HomeTaken").put("NewUser", 0) + "}");
        // A nanoTime suffix gives a fresh ID each run, so the server still sees a new user.
        String id = "home-new" + System.nanoTime();
        System.setProperty("gr1d.player", id);
        // The property and the local ID are set to the same value, so sign-in and local storage
        // agree on the player.
        UserManager.getInstance().setLocalPlayerID(id);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // For a new user Home asks for a name in a dialog, so the test waits for that dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An empty name and a taken name both get the same username_exists_txt toast.
        for (String refused : new String[] {"", "HomeTaken"}) {
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            // There is no cancel button and the dialog can't be cancelled, so the player cannot
            // skip choosing a name.
            assertEquals(View.GONE, asked.findViewById(R.id.buttonCancelUsername).getVisibility());
            assertFalse(shadowOf(asked).isCancelable());
            saveName(refused);
            // A refused name brings up a fresh dialog, so the wait ends when the latest dialog is
            // no longer the one just used.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
            assertEquals(home.getString(R.string.username_exists_txt), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.buttonCancelUsername).getVisibility());
        saveName("HomeMorph");
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SimpleTutorialActivity.class.getName(), next(home));

        JSONObject stats = new JSONObject(server("getorinituserdata", "{\"user_id\":\"" + id + "\"}"));
        assertEquals("HomeMorph", stats.getString("Username"));
        // Saving an accepted name clears NewUser on the server.
        assertEquals(0, stats.getInt("NewUser"));
        JSONArray owned = new JSONArray(server("getuserhaxs", "{\"user_id\":\"" + id + "\"}"));
        Set<Integer> haxs = new HashSet<>(), grid = new HashSet<>();
        for (int i = 0; i < owned.length(); i++) {
            // The new user owns one of each; the empty cell (1) is never dealt.
            assertEquals(1, owned.getJSONObject(i).getInt("Amount"));
            // Leaving HaxID 1 out of haxs means containsAll fails if any grid cell holds 1.
            if (owned.getJSONObject(i).getInt("HaxID") != 1) haxs.add(owned.getJSONObject(i).getInt("HaxID"));
        }
        for (int c = 1; c <= 9; c++) {
            // The keys a1 to a9 are read as the nine grid cells; a set size of 9 proves that no
            // two cells hold the same hax.
            grid.add(stats.getInt("a" + c));
        }
        assertEquals(9, grid.size());
        assertTrue(haxs.containsAll(grid));
    }

    @Test
    public void simpleTutorialShowsSevenHighlightedTextsAndHomeClosesIt() {
        SimpleTutorialActivity tutorial = Robolectric.buildActivity(SimpleTutorialActivity.class).setup().get();
        // The resolved salmon colour is passed as the format argument of each tutorial string
        // before it is parsed as HTML.
        int salmon = ContextCompat.getColor(tutorial, R.color.salmon);
        int[] views = {R.id.tutorialstring1, R.id.tutorialstring2, R.id.tutorialstring3, R.id.tutorialstring4,
                R.id.tutorialstring5, R.id.tutorialstring6, R.id.tutorialstring7};
        int[] texts = {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4,
                R.string.tutorial_5, R.string.tutorial_6, R.string.tutorial_7};
        for (int i = 0; i < 7; i++) {
            Spanned shown = (Spanned) ((TextView) tutorial.findViewById(views[i])).getText();
            // Each shown text must equal its string formatted with salmon and parsed by
            // Html.fromHtml, compared as plain text.
            assertEquals(Html.fromHtml(tutorial.getString(texts[i], salmon)).toString(), shown.toString());
            ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
            // Only the first colour span is checked; a text with no span makes spans[0] throw,
            // which fails the test.
            assertEquals(salmon, spans[0].getForegroundColor());
        }
        // Home is called with a null view; the tutorial only finishes, so next finds no started
        // screen.
        tutorial.onClickHome(null);
        assertTrue(tutorial.isFinishing());
        assertEquals(null, next(tutorial));
    }

    @Test
    public void signedInTemplateSyncsAndAFailedSignInAsksAgainOrReturnsToLogin() throws Exception {
        // With no gr1d.player property sign-in fails, so the template shows diagNotLoggedIn.
        System.clearProperty("gr1d.player");
        ActivityController<BaseGridActivityTemplate> screen =
                Robolectric.buildActivity(BaseGridActivityTemplate.class).setup();
        BaseGridActivityTemplate template = screen.get();
        until(() -> template.diagNotLoggedIn.isShowing());
        // The neutral button gives up and returns to the login screen.
        template.diagNotLoggedIn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> !template.diagNotLoggedIn.isShowing());
        assertEquals(MainActivity.class.getName(), next(template));

        // Stopping and starting again makes the template try to sign in again and show the dialog
        // once more.
        screen.stop().start();
        until(() -> template.diagNotLoggedIn.isShowing());
        String id = "template" + System.nanoTime();
        // The property is set before the positive button is pressed, so that retry signs in as
        // this fresh ID.
        System.setProperty("gr1d.player", id);
        template.diagNotLoggedIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the userhaxs preference holds hax entries, which marks the end of the sync.
        until(() -> prefs().getString("userhaxs", "").contains("HaxID"));
        assertEquals(id, UserManager.getInstance().getUserstatsFromLocal(template).getString("UserID"));
        // The local haxs must match the server's array exactly as serialised text.
        assertEquals(new JSONArray(server("getuserhaxs", "{\"user_id\":\"" + id + "\"}")).toString(),
                prefs().getString("userhaxs", ""));
    }
}
