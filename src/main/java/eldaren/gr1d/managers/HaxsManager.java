/*
 * Reads the hax catalog, a JSON array stored as text under "jsonHaxs" in the "sharedprefs"
 * preferences, and turns its entries into Hax objects or images. getHax parses the whole catalog
 * on each call and scans it for a HaxID, falling back to the ID_HAX_NONE entry for unknown IDs.
 * GridManager reads ID_HAX_NONE and MAX_LEVEL from the single instance that getInstance creates
 * lazily.
 */
package eldaren.gr1d.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaxsManager {

    private static HaxsManager instance = null;

    /**
     * HaxID of the entry that stands for an empty grid cell.
     */
    public int ID_HAX_NONE = 1;

    public int STATS_HAX_UNKNOWN = -2;

    /**
     * Upper bound that GridManager applies to levels.
     */
    public int MAX_LEVEL = 5;

    protected HaxsManager() {
        // Exists only to defeat instantiation.
    }
    public static HaxsManager getInstance() {
        if(instance == null) {
            instance = new HaxsManager();
        }
        return instance;
    }

    public JSONArray getAllHaxsList(Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);

        JSONArray list = null;

        try {

            // Returns null when the stored text does not parse as a JSON array.
            list = new JSONArray(sp.getString("jsonHaxs", ""));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return list;
    }

    public Hax getHax(int haxid, Context ctx) {

        Hax hax = null;

        try {


            SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
            JSONArray mHaxsList = new JSONArray(sp.getString("jsonHaxs", ""));

            if(mHaxsList != null)
            {

                int i = 0;
                boolean found = false;

                //obtain hax index inside json array

                for(int j=0; j<mHaxsList.length(); j++)
                {
                    JSONObject jsonhax = mHaxsList.getJSONObject(j);

                    int id = jsonhax.getInt("HaxID");

                    if(id == haxid)
                    {
                        found = true;

                        i = j;

                        break;
                    }
                }

                if(found)
                {

                    JSONObject json = mHaxsList.getJSONObject(i);

                    hax = new Hax();

                    // Exp, Level and Amount are not read, so they stay 0.
                    hax.HaxID = json.getInt("HaxID");
                    hax.Name = json.getString("Name");
                    hax.ImageURL = json.getString("ImageURL");
                    hax.ATK = json.getInt("ATK");
                    hax.POW = json.getInt("DMG");
                    hax.DOPEATK = json.getInt("DOPEATK");
                    hax.DOPEDMG = json.getInt("DOPEDMG");
                    hax.DIRECTDMG = json.getInt("DIRECTDMG");
                    hax.HEAL = json.getInt("HEAL");
                    hax.INHIBIT = json.getInt("INHIBIT");
                    hax.INVERSOR = json.getInt("INVERSOR");
                    hax.RESET = json.getInt("RESET");
                    hax.Cost = json.getInt("Cost");
                    hax.Patch = json.getInt("Patch");

                }
                else
                {
                    // Unknown IDs give the empty hax instead of null; a JSONException anywhere
                    // makes the method return null.
                    hax = getHax(ID_HAX_NONE, ctx);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hax;
    }

    public Hax getHaxwithIdinsideHaxslist(int haxid, ArrayList<Hax> haxslist)
    {
        Hax ret = null;

        for(int i=0; i<haxslist.size(); i++)
        {
            if(haxslist.get(i).HaxID == haxid)
            {
                // Returns the list's own object, not a copy, or null when no entry matches.
                ret = haxslist.get(i);
                break;
            }
        }

        return ret;
    }

    public Bitmap getHaxBitmap(int HaxID, Context ctx) {
        Bitmap img = null;

        Hax hax = getHax(HaxID, ctx);

        try
        {

            // Images are read from the app's private files by ID, so HaxID 12 loads "12.png";
            // because getHax falls back, an unknown ID loads the empty hax's image.
            String imgname = Integer.toString(hax.HaxID) + ".png";

            FileInputStream fis = ctx.openFileInput(imgname);
            // Any failure, including a missing file, is caught and yields null.
            img = BitmapFactory.decodeStream(fis);
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return img;
    }
}
