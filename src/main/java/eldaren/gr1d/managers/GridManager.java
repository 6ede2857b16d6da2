/*
 * Rewrites the Hax cells of a Grid, treating cells 0 to 8 as a 3x3 board numbered row by row.
 * resetGrid fills every cell with the empty hax. calculateModifiers reloads each cell from the
 * catalog, applies the level found in the given list, and then lets doping cells raise their
 * orthogonal neighbours. Both methods change the passed grid in place and return that same object.
 */
package eldaren.gr1d.managers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridManager {

    private static GridManager instance = null;

    protected GridManager() {
        // Exists only to defeat instantiation.
    }
    public static GridManager getInstance() {
        if(instance == null) {
            instance = new GridManager();
        }
        return instance;
    }

    public Grid resetGrid(Context ctx, Grid grid)
    {
        for(int i=0; i<grid.content.size(); i++)
        {
            // Each cell gets a fresh hax with ID_HAX_NONE, the ID that calculateModifiers skips
            // when doping.
            grid.content.set(i, HaxsManager.getInstance().getHax(HaxsManager.getInstance().ID_HAX_NONE, ctx));
        }

        return grid;
    }

    public Grid calculateModifiers(Grid gridtocalculate, ArrayList<Hax> haxlistwithlevel, Context ctx) {

        Grid newgrid;

        for(int i=0; i<gridtocalculate.content.size(); i++)
        {
            int haxid = gridtocalculate.content.get(i).HaxID;
            // Reloading from the catalog drops earlier level and doping bonuses and brings an
            // empty effects list, so calling this again on the same grid does not stack them.
            gridtocalculate.content.set(i, HaxsManager.getInstance().getHax(haxid, ctx));
            Hax curhax = gridtocalculate.content.get(i);

            Hax haxwithlevel = HaxsManager.getInstance().getHaxwithIdinsideHaxslist(curhax.HaxID, haxlistwithlevel);

            // The cap is written back into the entry of haxlistwithlevel itself.
            if(haxwithlevel.Level > HaxsManager.getInstance().MAX_LEVEL)
            {
                haxwithlevel.Level = HaxsManager.getInstance().MAX_LEVEL;
            }

            // Each level above 1 adds one point, so ATK 3 at level 4 becomes 6; POW gains the same
            // amount only when it is already positive.
            curhax.ATK = curhax.ATK + (haxwithlevel.Level - 1);
            if(curhax.POW > 0) {
                curhax.POW = curhax.POW + (haxwithlevel.Level - 1);
            }
            curhax.Level = haxwithlevel.Level;

            gridtocalculate.content.set(i, curhax);
        }

        // newgrid is the same object as gridtocalculate, not a copy.
        newgrid = gridtocalculate;

        //dope indexes positions
        for(int i=0; i<gridtocalculate.content.size(); i++)
        {
            Hax doperhax = gridtocalculate.content.get(i);
            if(doperhax.DOPEATK > 0 || doperhax.DOPEDMG > 0)
            {
                List<Integer> cells_to_dope = null;

                // Each list holds the cells directly above, below, left and right: the centre cell
                // 4 reaches 1, 3, 5 and 7, while corner 0 reaches only 1 and 3.
                switch (i)
                {
                    case 0:
                        cells_to_dope = Arrays.asList(1,3);
                        break;

                    case 1:
                        cells_to_dope = Arrays.asList(0,2,4);
                        break;

                    case 2:
                        cells_to_dope = Arrays.asList(1,5);
                        break;

                    case 3:
                        cells_to_dope = Arrays.asList(0,4,6);
                        break;

                    case 4:
                        cells_to_dope = Arrays.asList(1,3,5,7);
                        break;

                    case 5:
                        cells_to_dope = Arrays.asList(2,4,8);
                        break;

                    case 6:
                        cells_to_dope = Arrays.asList(3,7);
                        break;

                    case 7:
                        cells_to_dope = Arrays.asList(4,6,8);
                        break;

                    case 8:
                        cells_to_dope = Arrays.asList(5,7);
                        break;
                }

                if(cells_to_dope != null)
                {

                    for(int j=0; j < cells_to_dope.size(); j++)
                    {
                        // Empty cells are never doped. Bonuses from several dopers add up, so a
                        // cell between two DOPEATK 2 neighbours gains 4 ATK and two DOPED_ATK
                        // entries; dopers' own DOPEATK and DOPEDMG never change, so cell order
                        // does not alter the result.
                        if(doperhax.DOPEATK > 0)
                        {
                            Hax haxtodope = newgrid.content.get(cells_to_dope.get(j));

                            if(haxtodope.HaxID != HaxsManager.getInstance().ID_HAX_NONE) {

                                haxtodope.ATK = haxtodope.ATK + doperhax.DOPEATK;

                                haxtodope.active_effects.add(Hax.effects.DOPED_ATK);

                                newgrid.content.set(cells_to_dope.get(j), haxtodope);
                            }
                        }

                        if(doperhax.DOPEDMG > 0)
                        {
                            Hax haxtodope = newgrid.content.get(cells_to_dope.get(j));

                            if(haxtodope.HaxID != HaxsManager.getInstance().ID_HAX_NONE) {

                                // DOPEDMG raises POW even when POW was 0, unlike the level bonus
                                // above.
                                haxtodope.POW = haxtodope.POW + doperhax.DOPEDMG;

                                haxtodope.active_effects.add(Hax.effects.DOPED_DMG);

                                newgrid.content.set(cells_to_dope.get(j), haxtodope);
                            }
                        }
                    }
                }
            }
        }

        return newgrid;
    }
}
