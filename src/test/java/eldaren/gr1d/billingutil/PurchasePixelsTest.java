/*
 * Buys 100 pixels through PurchasePixelsActivity under Robolectric and checks the player's stats
 * on the game server, once with the billing flag IabHelper.sPaid left false and once with it set
 * true. Each test makes a new player whose name ends in System.nanoTime(), so its counts start
 * from a fresh account. buy() opens the screen, waits for the button, taps it, waits for the
 * button to come back on, and then reads the stats from the server. sPaid is static and outlives a
 * test, so it is reset after each one.
 */
package eldaren.gr1d.billingutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eldaren.gr1d.GameTestBase;
import eldaren.gr1d.PurchasePixelsActivity;
import eldaren.gr1d.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** In this package so that a test can set the billing stand-in to paid. */
public class PurchasePixelsTest extends GameTestBase {

    @After
    public void unpaid() {
        IabHelper.sPaid = false;
    }

    /** Opens the screen as the store does, taps buy once billing has enabled it; the user's stats on the server. */
    private static JSONObject buy(String name) throws Exception {
        String user = "{\"user_id\":\"" + newPlayer(name).getString("UserID") + "\"}";
        PurchasePixelsActivity screen = Robolectric.buildActivity(PurchasePixelsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PurchasePixelsActivity.class)).setup().get();
        View button = screen.findViewById(R.id.purchase100pixelsbutton);
        // Runs the tasks posted to the main looper, so the button's state is checked only after
        // the work queued during setup has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        button.performClick();
        // The test treats the button coming back on as the end of the purchase attempt.
        until(button::isEnabled);
        // The count shown on screen must equal the SpecialCoins the server holds, which shows that
        // the screen was refreshed from the server.
        assertEquals(Integer.toString(new JSONObject(server("getorinituserdata", user)).getInt("SpecialCoins")),
                ((TextView) screen.findViewById(R.id.textPx)).getText().toString());
        return new JSONObject(server("getorinituserdata", user));
    }

    @Test
    public void billingAsItShipsFailsAndAddsNothing() throws Exception {
        JSONObject stats = buy("Unpaid" + System.nanoTime());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retrycontactsupport_txt),
                ShadowToast.getTextOfLatestToast());
        // 30 is what a new player starts with here, so a failed purchase leaves the count where it
        // was.
        assertEquals(30, stats.getInt("SpecialCoins"));
        assertEquals(0, stats.getInt("isVip"));
    }

    @Test
    public void aPaidPurchaseAdds100PixelsAndVip() throws Exception {
        IabHelper.sPaid = true;
        JSONObject stats = buy("Paid" + System.nanoTime());
        // 30 + 100 = 130: the new player's 30 plus the 100 bought.
        assertEquals(130, stats.getInt("SpecialCoins"));
        assertEquals(1, stats.getInt("isVip"));
        assertEquals(1, stats.getInt("AdvancedBought"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
