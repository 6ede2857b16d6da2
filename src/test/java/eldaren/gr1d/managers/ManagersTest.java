/*
 * Tests the GridManager, HaxsManager and UserManager singletons under Robolectric. Before every
 * test, setUp writes a four-entry hax catalogue as JSON into the "sharedprefs" preferences under
 * "jsonHaxs". grid() turns catalogue ids into a 3 × 3 Grid in row order, and levels() makes the
 * owned list of bare haxs with levels that calculateModifiers and the lookups read. UserManager
 * keeps its state across tests, so setUp also resets its player id.
 */
package eldaren.gr1d.managers;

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

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    private Context ctx;

    /**
     * Builds one catalogue entry as JSON in which only ATK, DMG, DOPEATK and DOPEDMG vary; getHax
     * reports DMG as POW, so hax(2, 3, 2, 0, 0) gives a hax with ATK 3 and POW 2.
     */
    private static String hax(int id, int atk, int dmg, int dopeatk, int dopedmg) {
        return "{\"HaxID\":" + id + ",\"Name\":\"h" + id + "\",\"ImageURL\":\"\",\"ATK\":" + atk + ",\"DMG\":" + dmg
                + ",\"DOPEATK\":" + dopeatk + ",\"DOPEDMG\":" + dopedmg + ",\"DIRECTDMG\":0,\"HEAL\":0,\"INHIBIT\":0,"
                + "\"INVERSOR\":0,\"RESET\":0,\"Cost\":1,\"Patch\":1}";
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // 1: empty cell, 2: plain attacker, 3: attacker without POW, 4: doper of ATK and POW.
        ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE).edit()
                .putString("jsonHaxs", "[" + hax(1, 0, 0, 0, 0) + "," + hax(2, 3, 2, 0, 0) + "," + hax(3, 4, 0, 0, 0)
                        + "," + hax(4, 1, 1, 2, 1) + "]")
                .commit();
        UserManager.getInstance().setLocalPlayerID("");
    }

    private Grid grid(Integer... ids) {
        ArrayList<Hax> cells = new ArrayList<>();
        for (int id : ids) {
            cells.add(HaxsManager.getInstance().getHax(id, ctx));
        }
        return new Grid(ctx, cells);
    }

    /**
     * Reads the arguments as (id, level) pairs: levels(2, 9, 3, 2) gives hax 2 at level 9 and hax
     * 3 at level 2, and an odd count throws ArrayIndexOutOfBoundsException on the last id.
     */
    private static ArrayList<Hax> levels(int... idAndLevel) {
        ArrayList<Hax> list = new ArrayList<>();
        for (int i = 0; i < idAndLevel.length; i += 2) {
            Hax h = new Hax();
            h.HaxID = idAndLevel[i];
            h.Level = idAndLevel[i + 1];
            list.add(h);
        }
        return list;
    }

    @Test
    public void calculateModifiersAddsClampedLevelsThenDopesOrthogonalNeighbours() {
        // The doper stands in the centre: cells 1, 3, 5 and 7 are its neighbours, the corners are not.
        Grid g = grid(2, 2, 2, 3, 4, 1, 2, 2, 2);
        ArrayList<Hax> owned = levels(1, 1, 2, 9, 3, 2, 4, 1);

        Grid out = GridManager.getInstance().calculateModifiers(g, owned, ctx);

        // calculateModifiers clamps the owned level of hax 2 in place, from 9 to 5.
        assertEquals(5, owned.get(1).Level);
        Hax corner = out.content.get(0);
        // A level adds one less than itself to both ATK and POW. Hax 2 at clamped level 5 adds 4,
        // giving 3 + 4 and 2 + 4, and the corner touches the doper only diagonally, so it gets
        // nothing more.
        assertEquals(3 + 4, corner.ATK);
        assertEquals(2 + 4, corner.POW);
        assertTrue(corner.active_effects.isEmpty());
        Hax edge = out.content.get(1);
        // The edge cell also takes the doper's DOPEATK 2 and DOPEDMG 1, listed in that order in
        // active_effects.
        assertEquals(3 + 4 + 2, edge.ATK);
        assertEquals(2 + 4 + 1, edge.POW);
        assertEquals(Arrays.asList(Hax.effects.DOPED_ATK, Hax.effects.DOPED_DMG), edge.active_effects);
        Hax noPow = out.content.get(3);
        assertEquals(4 + 1 + 2, noPow.ATK);
        // A base POW of 0 ends at 1, while the ATK of the same cell gets both the level point and
        // the dope of 2.
        assertEquals(0 + 1, noPow.POW);
        // Cell 5 holds hax 1, the doper's right-hand neighbour, and gets neither a level bonus nor
        // a dope.
        Hax empty = out.content.get(5);
        assertEquals(0, empty.ATK);
        assertTrue(empty.active_effects.isEmpty());
        // A second run starts again from the catalogue and does not stack the boosts.
        assertEquals(9, GridManager.getInstance().calculateModifiers(out, owned, ctx).content.get(1).ATK);
    }

    @Test
    public void gridReadsTheKeysOfItsIdAndResetEmptiesIt() throws Exception {
        JSONObject stats = new JSONObject();
        for (int i = 1; i <= 9; i++) {
            stats.put("a" + i, 1).put("b" + i, 2).put("c" + i, 3).put("d" + i, 4);
        }
        // Each grid id selects one letter of keys: id 2 reads the b keys (all 2), id 4 the d keys
        // (all 4), and id 7 gives 1, the value of the a keys.
        assertEquals(2, new Grid(ctx, 2, stats).content.get(8).HaxID);
        assertEquals(4, new Grid(ctx, 4, stats).content.get(0).HaxID);
        Grid other = new Grid(ctx, 7, stats);
        assertEquals(7, other.id);
        assertEquals(1, other.content.get(4).HaxID);

        stats.remove("c5");
        // With c5 gone, grid 3 holds only the 4 cells read from c1 to c4, the keys before the
        // missing one.
        assertEquals(4, new Grid(ctx, 3, stats).content.size());

        Grid reset = GridManager.getInstance().resetGrid(ctx, new Grid(ctx, 2, stats));
        assertEquals(9, reset.content.size());
        assertEquals(HaxsManager.getInstance().ID_HAX_NONE, reset.content.get(3).HaxID);
    }

    @Test
    public void unknownHaxIsTheEmptyCell() {
        // getHax maps an id that is not in the catalogue to entry 1, while
        // getHaxwithIdinsideHaxslist returns null for an id that is not in the given list.
        Hax none = HaxsManager.getInstance().getHax(99, ctx);
        assertEquals(1, none.HaxID);
        assertEquals(2, HaxsManager.getInstance().getHax(2, ctx).POW);
        assertNull(HaxsManager.getInstance().getHaxwithIdinsideHaxslist(99, levels(2, 1)));
    }

    @Test
    public void localUserIdFallsBackToThePlayerId() throws Exception {
        UserManager users = UserManager.getInstance();
        users.setLocalPlayerID("player-7");
        // getLocalUserID returns the set player id while the stored stats have no UserID, whether
        // they are empty or hold only other keys; it returns the stats' UserID once one is stored.
        assertEquals("player-7", users.getLocalUserID(ctx));
        users.updateLocalUserstats(ctx, new JSONObject());
        assertEquals("player-7", users.getLocalUserID(ctx));
        users.updateLocalUserstats(ctx, new JSONObject().put("Username", "x"));
        assertEquals("player-7", users.getLocalUserID(ctx));
        users.updateLocalUserstats(ctx, new JSONObject().put("UserID", "u1"));
        assertEquals("u1", users.getLocalUserID(ctx));
    }

    @Test
    public void addHaxToUserHaxsAppendsTheCatalogueEntry() throws Exception {
        UserManager users = UserManager.getInstance();
        // The owned list starts with one entry, so the three adds below leave [2, 4, 4]: the same
        // hax is appended twice, and id 99, which is absent from the catalogue, adds nothing.
        users.updateLocalUserHaxs(ctx, new JSONArray("[{\"HaxID\":2}]"));
        Hax levelled = new Hax();
        levelled.HaxID = 4;
        levelled.Level = 3;
        users.addHaxToUserHaxs(levelled, ctx);
        users.addHaxToUserHaxs(levelled, ctx);
        Hax unknown = new Hax();
        unknown.HaxID = 99;
        users.addHaxToUserHaxs(unknown, ctx);

        JSONArray owned = users.getUserHaxsFromLocal(ctx);
        assertEquals(3, owned.length());
        assertEquals(4, owned.getJSONObject(2).getInt("HaxID"));
        // The appended entry is the catalogue's JSON, with DOPEATK but without the Level of the
        // hax that was passed in.
        assertTrue(owned.getJSONObject(2).has("DOPEATK"));
        assertTrue(!owned.getJSONObject(2).has("Level"));
    }
}
