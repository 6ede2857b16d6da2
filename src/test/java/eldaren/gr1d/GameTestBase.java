package eldaren.gr1d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.server.GameServer;

/**
 * Joins the app to its stand-ins as the start does: the game server stand-in on 127.0.0.1, and
 * media info for the R.raw sounds that the host's MediaPlayer plays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @Before
    public void joinStandIns() throws Exception {
        GameServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's "sharedprefs" file. */
    public static SharedPreferences prefs() {
        return ctx().getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
    }

    /** The text of the TextView with this id on a screen, in a view or in a dialog. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** One call to the game server stand-in through the app's ServerUtils; the answer's text. */
    public static String server(String function, String data) throws Exception {
        return new ServerUtils().gridServerFunction(function, data).getString("response");
    }

    /**
     * Signs in a new player named {@code name} and stores on the device what the app's update and
     * sync store: the catalogue with its images, and the player's stats and haxes. The player has
     * chosen the name already (NewUser 0) and grid a holds the first nine haxes they own.
     * Returns the player's stats.
     */
    public static JSONObject newPlayer(String name) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String id = "player" + System.nanoTime();
        System.setProperty("gr1d.player", id);
        UserManager.getInstance().setLocalPlayerID(id);
        JSONArray catalogue = new JSONArray(server("getallserverhaxs", ""));
        prefs().edit()
                .putString("jsonHaxs", catalogue.toString()).putBoolean("firsttime", false).commit();
        for (int i = 0; i < catalogue.length(); i++) {
            try (OutputStream out = ctx.openFileOutput(catalogue.getJSONObject(i).getInt("HaxID") + ".png", 0)) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        String user = "{\"user_id\":\"" + id + "\"}";
        JSONObject stats = new JSONObject(server("getorinituserdata", user));
        JSONArray owned = new JSONArray(server("getuserhaxs", user));
        stats.put("Username", name).put("NewUser", 0);
        for (int i = 1, cell = 1; cell <= 9; i++) {
            stats.put("a" + cell++, owned.getJSONObject(i).getInt("HaxID"));
        }
        if (!"true".equals(server("updateuserdata", "{\"userdata\":" + stats + "}"))) {
            throw new AssertionError("the server refused the name " + name);
        }
        UserManager.getInstance().updateLocalUserstats(ctx, stats);
        UserManager.getInstance().updateLocalUserHaxs(ctx, owned);
        return stats;
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the app's server address at a local port where nothing answers, then puts it back. */
    public static void withNoServer(Body body) throws Exception {
        Field url = ServerUtils.class.getDeclaredField("phpfunctionsurl");
        url.setAccessible(true);
        Object real = url.get(null);
        try (ServerSocket closed = new ServerSocket(0)) {
            url.set(null, "http://127.0.0.1:" + closed.getLocalPort() + "/gr1d_server/gridfunctions.php");
        }
        try {
            body.run();
        } finally {
            url.set(null, real);
        }
    }

    /** Runs the main looper, while the app's AsyncTasks work in the background, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
