/*
 * Tests the store: mystery boxes bought with bytes or pixels, the rarity roll, the featured hax
 * that sells once, lives and attacks for pixels, and the ad reward. player() makes a uniquely
 * named player and sets its server Coins (bytes) and SpecialCoins (pixels). The stats field keeps
 * that player for serverStats() and owned(), which read the server afterwards. open() waits until
 * the featured box is loaded and the loading dialog is closed. buy() clicks, waits for the shown
 * balance to change, then checks and confirms the dialog naming mPurchasedHax.
 */
package eldaren.gr1d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import eldaren.gr1d.managers.HaxsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StoreActivityTest extends GameTestBase {

    /**
     * Set by player(); serverStats() and owned() fail if it has not been called first.
     */
    private JSONObject stats;

    /** A new player (names are unique on the server) whose server stats then get these bytes and pixels. */
    private void player(int bytes, int pixels) throws Exception {
        stats = newPlayer("Buyer" + System.nanoTime());
        // put() changes stats itself, so the field also holds the new amounts.
        server("updateuserdata", "{\"userdata\":" + stats.put("Coins", bytes).put("SpecialCoins", pixels) + "}");
    }

    private JSONObject serverStats() throws Exception {
        return new JSONObject(server("getorinituserdata", "{\"user_id\":\"" + stats.getString("UserID") + "\"}"));
    }

    private int owned(int haxid) throws Exception {
        JSONArray haxs = new JSONArray(server("getuserhaxs", "{\"user_id\":\"" + stats.getString("UserID") + "\"}"));
        for (int i = 0; i < haxs.length(); i++) {
            // Returns the Amount of the first entry with that HaxID, or 0 if the player owns none.
            if (haxs.getJSONObject(i).getInt("HaxID") == haxid) return haxs.getJSONObject(i).getInt("Amount");
        }
        return 0;
    }

    /** Opens the store as Home does and waits until it shows the prices. */
    private StoreActivity open() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)).setup().get();
        // mFeaturedHaxBox stays null until the store's data has loaded.
        until(() -> store.mFeaturedHaxBox != null && !store.mAnimatedLoadingDialog.isShowing());
        return store;
    }

    /** Clicks and waits until the bytes or pixels shown change; then confirms the dialog of the hax obtained. */
    private void buy(StoreActivity store, int button) {
        // Both balances are joined into one string, such as "2000/200", so a change to either ends
        // the wait.
        String before = text(store, R.id.textBytes) + "/" + text(store, R.id.textPx);
        store.findViewById(button).performClick();
        // It also waits for mJustBuyed to be false again before reading the dialog.
        until(() -> !before.equals(text(store, R.id.textBytes) + "/" + text(store, R.id.textPx)) && !store.mJustBuyed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The card in the dialog must name the hax stored in mPurchasedHax.
        assertEquals(HaxsManager.getInstance().getHax(store.mPurchasedHax, store).Name,
                ((TextView) dialog.findViewById(R.id.card_haxname)).getText().toString());
        dialog.findViewById(R.id.confirmbutton).performClick();
    }

    @Test
    public void eachBoxWithBytesOrPixelsGivesAHaxOfARarityTheBoxHandsOut() throws Exception {
        player(2000, 200);
        StoreActivity store = open();
        assertEquals("2000", text(store, R.id.textBytes));
        assertEquals("200", text(store, R.id.textPx));
        assertEquals("100\nBYTES", text(store, R.id.bytesbox1));
        assertEquals("60\nPIXELS", text(store, R.id.pixelsbox3));
        int[][] buttons = {{R.id.bytesbox1, R.id.pixelsbox1}, {R.id.bytesbox2, R.id.pixelsbox2}, {R.id.bytesbox3, R.id.pixelsbox3}};
        int bytes = 2000, pixels = 200;
        for (int b = 0; b < 3; b++) {
            StoreActivity.BoxHax box = store.mBoxes.get(b);
            // Index 0 is padding, so pc[rarity] lines up with rarities 1 to 5.
            int[] pc = {0, box.percentageRarity1, box.percentageRarity2, box.percentageRarity3,
                    box.percentageRarity4, box.percentageRarity5};
            for (int way = 0; way < 2; way++) {
                buy(store, buttons[b][way]);
                // Running expected balances: way 0 pays the box's bytes, way 1 its pixels.
                bytes -= way == 0 ? box.bytescost : 0;
                pixels -= way == 1 ? box.pixelscost : 0;
                // A hax's Cost field is read as its rarity.
                int rarity = HaxsManager.getInstance().getHax(store.mPurchasedHax, store).Cost;
                // The rarity must be one for which the box has a non-zero percentage.
                assertTrue(box.boxtype + " gave rarity " + rarity, rarity >= 1 && pc[rarity] > 0);
                JSONObject now = serverStats();
                assertEquals(bytes, now.getInt("Coins"));
                assertEquals(pixels, now.getInt("SpecialCoins"));
                assertEquals(Integer.toString(bytes), text(store, R.id.textBytes));
                assertEquals(Integer.toString(pixels), text(store, R.id.textPx));
            }
        }
    }

    @Test
    public void theRollPicksTheRarityOfTheBoxsPercentages() throws Exception {
        player(500, 30);
        StoreActivity store = open();
        for (int r = 1; r <= 5; r++) {
            int[] pc = new int[6];
            // Giving 100 percent to a single rarity must always roll that rarity.
            pc[r] = 100;
            assertEquals(r, store.getRandomRarity(pc[1], pc[2], pc[3], pc[4], pc[5]));
        }
        // Percentages that leave part of the roll uncovered fall back to rarity 1.
        assertEquals(1, store.getRandomRarity(0, 0, 0, 0, 0));
        // 60 and 40 cover the whole roll between rarities 2 and 3, so one of those must come out.
        assertTrue(Arrays.asList(2, 3).contains(store.getRandomRarity(0, 60, 40, 0, 0)));
        // A bronze box that hands out only rarity 5 gives one of the rarity 5 haxs.
        store.mBoxes.set(0, store.new BoxHax(StoreActivity.BoxType.BRONZE, 100, 10, 0, 0, 0, 0, 100));
        buy(store, R.id.bytesbox1);
        assertEquals(5, HaxsManager.getInstance().getHax(store.mPurchasedHax, store).Cost);
        // The bought hax is now owned exactly once on the server.
        assertEquals(1, owned(store.mPurchasedHax));
    }

    @Test
    public void theFeaturedHaxSellsOnlyOnce() throws Exception {
        player(2000, 200);
        StoreActivity store = open();
        // The featured box sells hax 21.
        assertEquals(21, store.mFeaturedHaxBox.haxid);
        buy(store, R.id.bytesfeatured);
        assertEquals(21, store.mPurchasedHax);
        assertEquals(1, owned(21));
        store.findViewById(R.id.pixelsfeatured).performClick();
        // Once bought with bytes, the featured hax can't be bought with pixels either.
        assertEquals(store.getString(R.string.onlyoncefeatured), ShadowToast.getTextOfLatestToast());
        // Back from the pixel purchase screen the store opens anew and still knows.
        store.onclickpurchasepixels(null);
        assertEquals(PurchasePixelsActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        store = open();
        ShadowToast.reset();
        store.findViewById(R.id.bytesfeatured).performClick();
        // Running the pending main-thread tasks lets any toast from the click appear before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getString(R.string.onlyoncefeatured), ShadowToast.getTextOfLatestToast());
        assertEquals(1, owned(21));
        // 1400 is the 2000 bytes minus 600 paid once for the featured hax; the refused clicks took
        // nothing.
        assertEquals(1400, serverStats().getInt("Coins"));
    }

    @Test
    public void livesAndAttacksForPixelsAndTooLittleMoney() throws Exception {
        player(500, 30);
        StoreActivity store = open();
        store.onClickBuyLivesAttacks(null);
        // The purchase took 20 pixels, from 30 down to 10.
        until(() -> "10".equals(text(store, R.id.textPx)));
        assertEquals(store.getString(R.string.purchase_successful_txt), ShadowToast.getTextOfLatestToast());
        JSONObject now = serverStats();
        assertEquals(17, now.getInt("Lives"));
        assertEquals(20, now.getInt("CombatsLeft"));
        ShadowToast.reset();
        // With 10 pixels left, the same 20-pixel purchase is refused.
        store.onClickBuyLivesAttacks(null);
        assertEquals(store.getString(R.string.notenoughmoney), ShadowToast.getTextOfLatestToast());
        // Box 3 costs more than the 500 bytes, and its 60 pixels exceed the 10 left, so both
        // buttons are refused.
        for (int button : new int[]{R.id.bytesbox3, R.id.pixelsbox3}) {
            ShadowToast.reset();
            store.findViewById(button).performClick();
            assertEquals(store.getString(R.string.notenoughmoney), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(Looper.getMainLooper()).idle();
        now = serverStats();
        assertEquals(500, now.getInt("Coins"));
        assertEquals(10, now.getInt("SpecialCoins"));
        // Refused purchases don't leave the store's buttons deactivated.
        assertFalse(store.mButtonsDeactivated);
    }

    @Test
    public void theAdRewardAddsItsPixels() throws Exception {
        player(500, 30);
        StoreActivity store = open();
        assertTrue(store.findViewById(R.id.banneranunci_oferta).isEnabled());
        store.findViewById(R.id.banneranunci_oferta).performClick();
        // The ad reward adds 5 pixels: 30 becomes 35.
        until(() -> "35".equals(text(store, R.id.textPx)));
        assertEquals("5 pixels awarded!", ShadowToast.getTextOfLatestToast());
        assertEquals(35, serverStats().getInt("SpecialCoins"));
    }
}
