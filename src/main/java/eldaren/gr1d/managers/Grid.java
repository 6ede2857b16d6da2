/*
 * Builds a grid of Hax cells either from saved player stats or from a given list. The stats
 * constructor turns the grid number into a letter prefix, reads nine catalog IDs under keys such
 * as "b1" to "b9", and loads each one through HaxsManager.getHax.
 */
package eldaren.gr1d.managers;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Grid {

    public int id;  //Grid ID

    public ArrayList<Hax> content = new ArrayList<Hax>();

    public Grid(Context ctx, int gridid, JSONObject userstats) {

        ArrayList<Integer> grid_ids = new ArrayList<>();
        try
        {

            String strid = "";

            // Grid numbers 1 to 4 pick prefixes a to d; any other number reads the "a" keys but
            // still keeps its own number as id.
            switch (gridid)
            {
                case 1:
                    strid = "a";
                    break;

                case 2:
                    strid = "b";
                    break;

                case 3:
                    strid = "c";
                    break;

                case 4:
                    strid = "d";
                    break;
                default:
                    strid = "a";
                    break;
            }

            // A missing or non-integer key throws here, so the grid keeps only the cells read
            // before it.
            grid_ids.add(0, userstats.getInt(strid + "1"));
            grid_ids.add(1, userstats.getInt(strid + "2"));
            grid_ids.add(2, userstats.getInt(strid + "3"));
            grid_ids.add(3, userstats.getInt(strid + "4"));
            grid_ids.add(4, userstats.getInt(strid + "5"));
            grid_ids.add(5, userstats.getInt(strid + "6"));
            grid_ids.add(6, userstats.getInt(strid + "7"));
            grid_ids.add(7, userstats.getInt(strid + "8"));
            grid_ids.add(8, userstats.getInt(strid + "9"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        id = gridid;

        for (int i = 0; i < grid_ids.size(); i++) {

            content.add(i, HaxsManager.getInstance().getHax(grid_ids.get(i), ctx));

        }
    }

    public Grid(Context ctx, ArrayList<Hax> arrhaxs)
    {
        // This constructor always uses id 1 and stores the list's own Hax objects, so changes to a
        // cell show in the caller's list.
        id = 1;

        for (int i=0; i<arrhaxs.size(); i++) {

            Hax hax = arrhaxs.get(i);

            content.add(hax);
        }
    }
}
