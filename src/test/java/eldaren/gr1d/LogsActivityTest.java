/*
 * Checks the logs screen. On open it merges logs kept on the device under userlogs with those the
 * server returns, lists them newest first, and on a tap opens a dialog that claims a gift, shows a
 * message or starts a replay. open() seeds userlogs before building the activity and waits for the
 * loading dialog to close. row() builds a row through the adapter, tap() clicks it and returns the
 * latest dialog, and stored() reads back what the device kept.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import eldaren.gr1d.managers.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LogsActivityTest extends GameTestBase {

    /**
     * A reward entry with no coins or pixels; the list titles it "New message!" and a tap shows
     * its text.
     */
    private static final String MESSAGE = "{\"RewardID\":2,\"Message\":\"Maintenance tonight\",\"CoinsAmount\":0,\"SpecialCoinsAmount\":0}";

    private static String user(String id) {
        return "{\"user_id\":\"" + id + "\"}";
    }

    /**
     * A battle log from attacker p1002; passing duel adds isduel 1, which changes the row title
     * and the replay type.
     */
    private static String attack(String by, boolean duel) {
        return "{\"attackerid\":\"p1002\",\"attackername\":\"" + by + "\",\"attackdate\":\"2026-01-02 10:00:00\""
                + (duel ? ",\"isduel\":1}" : "}");
    }

    private static JSONArray stored() throws Exception {
        // An empty or missing userlogs value is not valid JSON, so this works only once the screen
        // has saved a list.
        return new JSONArray(prefs().getString("userlogs", ""));
    }

    /** The logs screen as Home opens it, with these logs kept on the device from before. */
    private static LogsActivity open(String storedLogs) {
        // commit() writes at once, so the activity sees these logs when it is created.
        prefs().edit().putString("userlogs", storedLogs).commit();
        LogsActivity a = Robolectric.buildActivity(LogsActivity.class, new Intent(ctx(), LogsActivity.class)).setup().get();
        // The loading dialog closes when the server fetch has finished, so the list is complete on
        // return.
        until(() -> !a.mAnimatedLoadingDialog.isShowing());
        return a;
    }

    private static View row(LogsActivity a, int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the list at
        // call time.
        return a.mAdapter.getView(position, null, a.findViewById(R.id.listView));
    }

    private static Dialog tap(LogsActivity a, int position) {
        ListView list = a.findViewById(R.id.listView);
        // performItemClick calls the list's item listener as a real tap would; the position is
        // passed as the ID too.
        list.performItemClick(row(a, position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newLogsJoinTheStoredOnesAndAGiftIsClaimed() throws Exception {
        JSONObject me = newPlayer("LogsDefender");
        // The stats of p1001, shown in the duel row as ZeroCool, are sent as the attacker so that
        // the server records a duel against this player.
        JSONObject zeroCool = new JSONObject(server("getorinituserdata", user("p1001")));
        server("startduelbattle", "{\"attacker_stats\":" + zeroCool + ",\"attackgrid\":\"1\",\"defenderid\":\""
                + me.getString("UserID") + "\"}");
        LogsActivity a = open("[" + MESSAGE + "," + attack("AcidBurn", false) + "]");

        // Stored logs first, then the server's welcome gift and duel; the list shows the newest on top.
        assertEquals(4, stored().length());
        String[] titles = {"Duel! you've been challenged", "New gift!", "You've been attacked!", "New message!"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(row(a, i), R.id.logtext));
            // Only the gift row hides its delete button.
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, row(a, i).findViewById(R.id.button_delete_log).getVisibility());
        }
        assertTrue(text(row(a, 0), R.id.logsubtext).startsWith("by ZeroCool\n"));
        assertEquals("Bytes:200     Pixels:10\nHAX:Trojan", text(row(a, 1), R.id.logsubtext));

        Dialog gift = tap(a, 1);
        assertEquals("Welcome to GR1D! Here is something to start with.", text(gift, R.id.message_textview));
        assertEquals("CLAIM GIFT", text(gift, R.id.buttonok));
        gift.findViewById(R.id.buttonok).performClick();
        until(() -> "Gift received!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stats = UserManager.getInstance().getUserstatsFromLocal(ctx());
        // 700 is the 500 bytes a fresh player holds, as the last test also shows, plus the gift's
        // 200.
        assertEquals(700, stats.getInt("Coins"));
        assertEquals(40, stats.getInt("SpecialCoins"));
        // The trailing comma stops the match from also accepting IDs such as 120.
        assertTrue(UserManager.getInstance().getUserHaxsFromLocal(ctx()).toString().contains("\"HaxID\":12,"));
        // The claimed gift was RewardID 1, and claiming drops it from the stored logs, so 4
        // becomes 3.
        assertEquals(3, stored().length());
        assertTrue(stored().toString().indexOf("RewardID\":1") < 0);

        // With the gift gone, the rows are the duel, the attack and the message, so index 2 is now
        // the message.
        assertEquals("Maintenance tonight", text(tap(a, 2), R.id.message_textview));
    }

    @Test
    public void battleAndDuelLogsReplayAndLogsAreDeleted() throws Exception {
        JSONObject me = newPlayer("Replayer");
        // Fetching the logs once here takes the server's new logs for this player, so the empty
        // open below shows the no-messages text.
        server("getLogs", user(me.getString("UserID")));
        assertEquals(View.VISIBLE, open("").findViewById(R.id.nonewmessagestxt).getVisibility());

        String battle = attack("AcidBurn", false), duel = attack("ZeroCool", true);
        // Stored as message, battle, duel and shown reversed, so row 2 is the message whose delete
        // leaves [battle, duel].
        LogsActivity a = open("[" + MESSAGE + "," + battle + "," + duel + "]");
        row(a, 2).findViewById(R.id.button_delete_log).performClick();
        assertEquals("[" + battle + "," + duel + "]", stored().toString());

        // Pass 0 taps the newest row, the duel; pass 1 reopens with what is left and taps the
        // battle.
        AttackActivity.BattleType[] types = {AttackActivity.BattleType.REPLAYDUEL, AttackActivity.BattleType.REPLAY};
        String[] logs = {duel, battle};
        for (int i = 0; i < 2; i++) {
            // A second visit finds no new logs on the server and shows the stored battle.
            if (i == 1) a = open(stored().toString());
            Dialog replay = tap(a, 0);
            assertEquals("WATCH REPLAY", text(replay, R.id.buttonok));
            replay.findViewById(R.id.buttonok).performClick();
            // Watching a replay finishes the logs screen and passes the log as Battledata to the
            // combat screen.
            assertTrue(a.isFinishing());
            Intent combat = shadowOf(a).getNextStartedActivity();
            assertEquals(CombatVisualizationActivity.class.getName(), combat.getComponent().getClassName());
            assertEquals(types[i], combat.getSerializableExtra("battletype"));
            // Both sides go through JSONObject.toString(), so the comparison uses the same
            // serialisation as the app.
            assertEquals(new JSONObject(logs[i]).toString(), combat.getStringExtra("Battledata"));
        }
        // Each replayed log is removed from the device, leaving none.
        assertEquals(0, stored().length());
    }

    /** Claims the gift in this row and waits for the server's answer; the toast shown. */
    private static String claim(LogsActivity a, int position) {
        tap(a, position).findViewById(R.id.buttonok).performClick();
        // Waiting for the loading dialog to close ensures the toast read next is the server's
        // answer.
        until(() -> !a.mAnimatedLoadingDialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void failedFetchesAndClaimsShowTheErrorAndKeepTheGift() throws Exception {
        String id = newPlayer("LogsUnlucky").getString("UserID");
        String error = ctx().getString(R.string.default_error);
        String retired = "{\"RewardID\":3,\"Message\":\"Old\",\"CoinsAmount\":50,\"SpecialCoinsAmount\":0,\"HaxID\":99}";
        // With no server the fetch fails, and the error toast is shown.
        withNoServer(() -> open("[" + retired + "]"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // The server refuses a hax it doesn't know (99), then the coins once another player holds
        // the name that the player's stats on this device still have.
        LogsActivity a = open("[" + retired + "]");
        assertEquals(error, claim(a, 1));
        JSONObject renamed = new JSONObject(server("getorinituserdata", user(id))).put("Username", "LogsLucky");
        server("updateuserdata", "{\"userdata\":" + renamed + "}");
        JSONObject other = new JSONObject(server("getorinituserdata", user("logs-other")));
        server("updateuserdata", "{\"userdata\":" + other.put("Username", "LogsUnlucky").put("NewUser", 0) + "}");
        assertEquals(error, claim(a, 0));
        // Both claims failed, so the device still holds the fresh player's 500 bytes.
        assertEquals(500, UserManager.getInstance().getUserstatsFromLocal(ctx()).getInt("Coins"));
        // Neither failed claim removed its entry, so both gifts are kept.
        assertEquals(2, stored().length());
    }
}
