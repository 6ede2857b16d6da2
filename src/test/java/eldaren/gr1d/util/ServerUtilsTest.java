package eldaren.gr1d.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.ServerSocket;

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

    /** A new user, named and saved. */
    private JSONObject named(String id, String name) throws Exception {
        JSONObject stats = new JSONObject(call("getorinituserdata", "{\"user_id\":\"" + id + "\"}"));
        stats.put("Username", name).put("NewUser", 0);
        assertEquals("true", call("updateuserdata", "{\"userdata\":" + stats + "}"));
        return stats;
    }

    @Test
    public void userStatsRoundTrip() throws Exception {
        JSONObject stats = new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-round\"}"));
        assertEquals(1, stats.getInt("NewUser"));
        JSONArray owned = new JSONArray(call("getuserhaxs", "{\"user_id\":\"su-round\"}"));
        int haxs = 0;
        for (int i = 0; i < owned.length(); i++) {
            if (owned.getJSONObject(i).getInt("HaxID") != 1) haxs += owned.getJSONObject(i).getInt("Amount");
        }
        assertTrue(haxs >= 9);

        stats.put("Username", "RoundTrip").put("NewUser", 0).put("Coins", 1234);
        assertEquals("true", call("updateuserdata", "{\"userdata\":" + stats + "}"));
        JSONObject again = new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-round\"}"));
        assertEquals("RoundTrip", again.getString("Username"));
        assertEquals(1234, again.getInt("Coins"));
        assertEquals(0, again.getInt("NewUser"));
    }

    @Test
    public void noServerAnsweringGivesNothing() throws Exception {
        Field url = ServerUtils.class.getDeclaredField("phpfunctionsurl");
        url.setAccessible(true);
        Object was = url.get(null);
        try (ServerSocket closed = new ServerSocket(0)) {
            url.set(null, "http://127.0.0.1:" + closed.getLocalPort() + "/gr1d_server/gridfunctions.php");
        }
        try {
            assertNull(server.gridServerFunction("getallserverhaxs", ""));
        } finally {
            url.set(null, was);
        }
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, server.DownloadAndSaveImage(ServerUtils.SERVERURL + "haximages/none.png", "none.png", context));
    }

    @Test
    public void downloadsAPatch2Image() throws Exception {
        JSONArray catalogue = new JSONArray(call("getallserverhaxs", ""));
        JSONObject hax = null;
        for (int i = 0; i < catalogue.length() && hax == null; i++) {
            if (catalogue.getJSONObject(i).getInt("Patch") == 2) hax = catalogue.getJSONObject(i);
        }
        String url = hax.getString("ImageURL");
        assertTrue(url.startsWith(ServerUtils.SERVERURL + "haximages/"));
        Context context = RuntimeEnvironment.getApplication();
        String file = hax.getInt("HaxID") + ".png";
        assertEquals(1, server.DownloadAndSaveImage(url, file, context));
        assertTrue(context.getFileStreamPath(file).length() > 0);
    }

    @Test
    public void usernameTakenByAnotherUserIsRefused() throws Exception {
        JSONObject first = named("su-name1", "Taken");
        JSONObject second = new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-name2\"}"));
        second.put("Username", "Taken");
        assertEquals("false", call("updateuserdata", "{\"userdata\":" + second + "}"));
        assertEquals("true", call("updateuserdata", "{\"userdata\":" + first.put("Coins", 1) + "}"));
    }

    @Test
    public void spendingIsRefusedWithoutFunds() throws Exception {
        JSONObject stats = named("su-poor", "Poor");
        int coins = stats.getInt("Coins"), pixels = stats.getInt("SpecialCoins");
        String user = "\"user_id\":\"su-poor\"";
        assertEquals("false", call("buyHax", "{" + user + ", \"hax_id\":\"12\", \"bytes\":\"" + (coins + 1) + "\", \"pixels\":\"0\"}"));
        assertEquals("false", call("increasehaxlevel", "{" + user + ",\"hax_id\":\"2\",\"pixel_cost\":\"" + (pixels + 1) + "\"}"));
        assertEquals("true", call("buyHax", "{" + user + ", \"hax_id\":\"12\", \"bytes\":\"" + coins + "\", \"pixels\":\"" + (pixels - 10) + "\"}"));
        assertEquals("false", call("buy5Lives5AttacksFor20Pixels", "{" + user + "}"));
        JSONObject after = new JSONObject(call("getorinituserdata", "{" + user + "}"));
        assertEquals(0, after.getInt("Coins"));
        assertEquals(10, after.getInt("SpecialCoins"));
        assertTrue(call("getuserhaxs", "{" + user + "}").contains("\"HaxID\":12"));

        after.put("Lives", 1);
        assertEquals("true", call("updateuserdata", "{\"userdata\":" + after + "}"));
        assertEquals("true", call("startaibattle", "{\"attacker_stats\":" + after + "}"));
        assertEquals("false", call("startaibattle", "{\"attacker_stats\":" + after + "}"));
    }

    @Test
    public void battlesLeaveTheDefenderALogHandedOverOnce() throws Exception {
        JSONObject attacker = named("su-attacker", "Attacker").put("a5", 2);
        named("su-defender", "Defender");
        call("increasehaxlevel", "{\"user_id\":\"su-attacker\",\"hax_id\":\"2\",\"pixel_cost\":\"1\"}");
        JSONObject battle = new JSONObject(call("startbattle", "{\"attacker_stats\":" + attacker + ", \"attackgrid\":\"1\"}"));
        String defender = battle.getString("defenderid");
        assertNotEquals("su-attacker", defender);
        assertEquals(2, battle.getInt("a5"));
        assertEquals(2, battle.getInt("lvla5"));
        JSONObject stats = new JSONObject(call("getorinituserdata", "{\"user_id\":\"" + defender + "\"}"));
        assertEquals(stats.getInt("abcd".charAt(stats.getInt("DefenseGrid") - 1) + "9"), battle.getInt("d9"));
        assertEquals(14, new JSONObject(call("getorinituserdata", "{\"user_id\":\"su-attacker\"}")).getInt("CombatsLeft"));
        assertLogHandedOverOnce(defender, false);

        call("startduelbattle", "{\"attacker_stats\":" + attacker + ", \"attackgrid\":\"1\", \"defenderid\":\"su-defender\"}");
        assertLogHandedOverOnce("su-defender", true);
    }

    private void assertLogHandedOverOnce(String id, boolean duel) throws Exception {
        String user = "{\"user_id\":\"" + id + "\"}";
        assertEquals("true", call("checkNewLogs", user));
        JSONArray logs = new JSONArray(call("getLogs", user));
        JSONObject log = logs.getJSONObject(logs.length() - 1);
        assertEquals("su-attacker", log.getString("attackerid"));
        assertTrue(log.has("attackdate"));
        assertEquals(duel, log.has("isduel"));
        assertEquals("false", call("getLogs", user));
        assertEquals("false", call("checkNewLogs", user));
    }
}
