/*
 * Calls ServerUtils against the local game server, which is started before each test. The tests
 * cover a user's stats round trip through getorinituserdata and updateuserdata, the null and 0
 * results when nothing answers, and downloading a catalogue image. gridServerFunction returns a
 * JSONObject whose "response" string holds the server's reply, and each test parses that string
 * again as JSON.
 */
package eldaren.gr1d.util;

import static eldaren.gr1d.GameTestBase.withNoServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.GameServer;

/** Native graphics, so that BitmapFactory really decodes what DownloadAndSaveImage fetches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerUtilsTest {

    private ServerUtils server;

    @Before
    public void startStandIn() throws Exception {
        GameServer.start();
        server = new ServerUtils();
    }

    private String call(String function, String data) throws Exception {
        return server.gridServerFunction(function, data).getString("response");
    }

    @Test
    public void userStatsRoundTrip() throws Exception {
        JSONObject stats = new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-round\"}"));
        // A user id the server has not seen is created with NewUser 1.
        assertEquals(1, stats.getInt("NewUser"));
        JSONArray owned = new JSONArray(call("getuserhaxs", "{\"user_id\":\"su-round\"}"));
        int haxs = 0;
        for (int i = 0; i < owned.length(); i++) {
            // Sums Amount over every owned entry whose HaxID is not 1; a new user must hold at
            // least nine.
            if (owned.getJSONObject(i).getInt("HaxID") != 1) haxs += owned.getJSONObject(i).getInt("Amount");
        }
        assertTrue(haxs >= 9);

        // NewUser is written as 0, so the read-back shows the stored stats and not a freshly
        // created user; updateuserdata answers the string "true".
        stats.put("Username", "RoundTrip").put("NewUser", 0).put("Coins", 1234);
        assertEquals("true", call("updateuserdata", "{\"userdata\":" + stats + "}"));
        JSONObject again = new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-round\"}"));
        assertEquals("RoundTrip", again.getString("Username"));
        assertEquals(1234, again.getInt("Coins"));
        assertEquals(0, again.getInt("NewUser"));
    }

    @Test
    public void noServerAnsweringGivesNothing() throws Exception {
        // With no server reachable, gridServerFunction returns null rather than throwing.
        withNoServer(() -> assertNull(server.gridServerFunction("getallserverhaxs", "")));
        Context context = RuntimeEnvironment.getApplication();
        // The server is up here, but no such image exists, so DownloadAndSaveImage returns 0; it
        // returns 1 on success.
        assertEquals(0, server.DownloadAndSaveImage(ServerUtils.SERVERURL + "haximages/none.png", "none.png", context));
    }

    @Test
    public void downloadsAPatch2Image() throws Exception {
        JSONArray catalogue = new JSONArray(call("getallserverhaxs", ""));
        JSONObject hax = null;
        // Stops at the first Patch 2 entry; if there is none, hax stays null and getString throws
        // NullPointerException.
        for (int i = 0; i < catalogue.length() && hax == null; i++) {
            if (catalogue.getJSONObject(i).getInt("Patch") == 2) hax = catalogue.getJSONObject(i);
        }
        String url = hax.getString("ImageURL");
        assertTrue(url.startsWith(ServerUtils.SERVERURL + "haximages/"));
        Context context = RuntimeEnvironment.getApplication();
        String file = hax.getInt("HaxID") + ".png";
        assertEquals(1, server.DownloadAndSaveImage(url, file, context));
        // The image is saved in the app's files directory as the HaxID followed by .png, and the
        // file must not be empty.
        assertTrue(context.getFileStreamPath(file).length() > 0);
    }
}
