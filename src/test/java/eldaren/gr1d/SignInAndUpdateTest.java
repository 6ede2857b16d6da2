/*
 * Covers the login screen, the terms screen and UpdateActivity, which saves the hax catalogue and
 * an image per hax before opening Home. The gr1d.player system property decides sign-in: set,
 * MainActivity signs in as that ID; cleared, it stays on the login button. update() builds the
 * update screen and waits until it either finishes or shows diagErroredUpdate. pixel() reads the
 * top-left pixel of a bundled asset or of a file the update wrote, so images can be compared.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Signing in from the login screen, and the catalogue update it opens. Native
 * graphics, so that images are really decoded and a missing one is noticed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInAndUpdateTest extends GameTestBase {

    /**
     * The application context, whose files and assets are the ones the app itself reads and
     * writes.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The screen that the activity started last, or null. */
    static String next(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so a second call for one start
        // gives null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The root of the screen's content view. */
    private static ViewGroup root(Activity activity) {
        // Child 0 of android.R.id.content is the root of the layout set by setContentView; tests
        // use it to reach views by position.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void firstLaunchSignsInOnTapLaterLaunchesByThemselvesAndAFailureReenablesTheButton() throws Exception {
        // Set before launch, so the sign-in started by the tap succeeds as g-signin.
        System.setProperty("gr1d.player", "g-signin");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        View login = first.findViewById(R.id.button_login_and_play);
        TextView label = first.findViewById(R.id.textViewLogin2);
        assertTrue(login.isEnabled());
        // On a first launch nothing starts until the button is tapped.
        assertNull(shadowOf(first).getNextStartedActivity());

        login.performClick();
        // While signing in, the button is disabled and its label shows the loading text.
        assertFalse(login.isEnabled());
        assertEquals(first.getString(R.string.loading_str), label.getText().toString());
        until(first::isFinishing);
        assertEquals(UpdateActivity.class.getName(), next(first));
        assertEquals("g-signin", UserManager.getInstance().getLocalUserID(first));

        // A later launch signs in by itself, without a tap.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(later::isFinishing);
        assertEquals(UpdateActivity.class.getName(), next(later));

        // With the property cleared that automatic sign-in fails: the button is enabled again, the
        // label returns to text_login and no screen is opened.
        System.clearProperty("gr1d.player");
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(failed.findViewById(R.id.button_login_and_play).isEnabled());
        assertEquals(failed.getString(R.string.text_login),
                ((TextView) failed.findViewById(R.id.textViewLogin2)).getText().toString());
        assertFalse(failed.isFinishing());
    }

    @Test
    public void termsOfUseOpenFromTheLoginScreenAndBackReturnsThere() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity login = screen.get();
        // The terms link is the third child of the login layout root, so this depends on the
        // layout's child order.
        root(login).getChildAt(2).performClick();
        assertTrue(login.isFinishing());
        assertEquals(EulaActivity.class.getName(), next(login));
        screen.pause().stop().destroy();
        // Destroying the login screen leaves no pending message 0 on its handler.
        assertFalse(login.mhandler.hasMessages(0));

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        TextView text = (TextView) root(eula).getChildAt(0);
        assertEquals(eula.getString(R.string.eula_text), text.getText().toString());
        // Back on the terms screen finishes it and starts the login screen again, since the login
        // screen finished when opening it.
        eula.onBackPressed();
        assertTrue(eula.isFinishing());
        assertEquals(MainActivity.class.getName(), next(eula));
    }

    /** Runs the update screen as MainActivity opens it, until it leaves or shows its error dialog. */
    private UpdateActivity update() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Either outcome ends the wait, so each caller checks which one happened.
        until(() -> update.isFinishing() || update.diagErroredUpdate.isShowing());
        return update;
    }

    private int pixel(String file) throws Exception {
        // Paths under haxs/ are bundled assets; any other name is a file the update saved in the
        // app's storage.
        try (InputStream in = file.startsWith("haxs/") ? ctx.getAssets().open(file) : ctx.openFileInput(file)) {
            // decodeStream returns null for a missing or undecodable image, so such a file fails
            // here with an exception.
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    @Test
    public void updateStoresTheCatalogueAndEveryImageThenOpensHome() throws Exception {
        UpdateActivity update = update();
        assertEquals(HomeActivity.class.getName(), next(update));
        JSONArray stored = new JSONArray(prefs().getString("jsonHaxs", "[]"));
        // The saved catalogue must equal the server's exactly.
        assertEquals(new JSONArray(server("getallserverhaxs", "")).toString(), stored.toString());
        for (int i = 0; i < stored.length(); i++) {
            // Each catalogue entry must have an image saved as HaxID followed by .png.
            assertTrue(ctx.getFileStreamPath(stored.getJSONObject(i).getInt("HaxID") + ".png").exists());
        }
        // Patch 1 came from the bundled assets, patch 2 from the server's plain sea-green image.
        assertEquals(pixel("haxs/hax2.png"), pixel("2.png"));
        assertNotEquals(0xFF2E8B57, pixel("2.png"));
        assertEquals(0xFF2E8B57, pixel("21.png"));
        // The bar ends at 100, and the last label names patch 2, the highest patch.
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
        assertEquals("Downloading patch #2", ((TextView) update.findViewById(R.id.updatingtxt2)).getText().toString());
        // CurrentPatch records the highest patch that was fully saved.
        assertEquals(2, prefs().getInt("CurrentPatch", 0));
    }

    @Test
    public void onlyEntriesNewerThanTheStoredPatchAreSaved() {
        // With patch 1 already stored, only entries of later patches get images: none for 20, one
        // for 21.
        prefs().edit().putInt("CurrentPatch", 1).commit();
        assertEquals(HomeActivity.class.getName(), next(update()));
        assertFalse(ctx.getFileStreamPath("20.png").exists());
        assertTrue(ctx.getFileStreamPath("21.png").exists());
        assertEquals(2, prefs().getInt("CurrentPatch", 0));
    }

    /**
     * A missing image: the app is pointed, for this test only, at a server whose catalogue adds a
     * patch-3 hax whose image the game server stand-in doesn't have (it answers 404); then at no
     * server at all.
     */
    @Test
    public void aMissingImageOrNoServerOffersRetryAndCancel() throws Exception {
        JSONArray catalogue = new JSONArray(server("getallserverhaxs", "")).put(new JSONObject(
                "{\"HaxID\":25,\"Patch\":3,\"ImageURL\":\"" + ServerUtils.SERVERURL + "haximages/hax25.png\"}"));
        byte[] body = catalogue.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 on loopback lets the system pick a free port, which is read back later through
        // getAddress().getPort().
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with the extended catalogue, whatever the request.
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        // phpfunctionsurl is a private static field, so reflection swaps it; the real value is
        // kept for restoring.
        Field url = ServerUtils.class.getDeclaredField("phpfunctionsurl");
        url.setAccessible(true);
        Object real = url.get(null);
        try {
            url.set(null, "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
            UpdateActivity update = update();
            assertTrue(update.diagErroredUpdate.isShowing());
            assertFalse(update.isFinishing());
            // The catalogue, now 25 entries, is saved even though the update stopped.
            assertEquals(25, new JSONArray(prefs().getString("jsonHaxs", "[]")).length());
            // 96 matches 24 of the 25 entries done, the appended hax 25 being the one whose image
            // was missing.
            assertEquals(96, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
            // CurrentPatch stays unset after a failed update, so the next run saves every patch
            // again.
            assertEquals(-1, prefs().getInt("CurrentPatch", -1));

            // The real URL is put back before the retry, so the positive button's retry succeeds.
            url.set(null, real);
            update.diagErroredUpdate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(update::isFinishing);
            assertEquals(HomeActivity.class.getName(), next(update));
            assertEquals(2, prefs().getInt("CurrentPatch", 0));

            url.set(null, "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
            // firsttime is set to false first, so the true read after cancelling shows that the
            // neutral button set it.
            prefs().edit().putBoolean("firsttime", false).commit();
            UpdateActivity cancelled = update();
            cancelled.diagErroredUpdate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            until(cancelled::isFinishing);
            assertEquals(MainActivity.class.getName(), next(cancelled));
            assertTrue(prefs().getBoolean("firsttime", false));
            // Cancelling leaves the patch saved by the earlier successful retry.
            assertEquals(2, prefs().getInt("CurrentPatch", 0));

            withNoServer(() -> assertTrue(update().diagErroredUpdate.isShowing()));
        } finally {
            // Restoring the static URL and stopping the server in finally keeps later tests on the
            // real server even when an assertion fails.
            url.set(null, real);
            broken.stop(0);
        }
    }
}
