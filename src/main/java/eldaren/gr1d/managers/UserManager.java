/*
 * Keeps the player's identity and saved data in the "sharedprefs" preferences: a stats JSON object
 * under "userstats" and an owned-hax JSON array under "userhaxs". The player ID is cached in the
 * single instance. getPlayerID refreshes it from Google Play Games when the client is connected,
 * and getLocalUserID falls back to it when the stats give no ID. addHaxToUserHaxs copies entries
 * from the "jsonHaxs" catalog that HaxsManager reads.
 */
package eldaren.gr1d.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    private static UserManager instance = null;

    private String mplayerid = "";

    protected UserManager() {
        // Exists only to defeat instantiation.
    }
    public static UserManager getInstance() {
        if(instance == null) {
            instance = new UserManager();
        }
        return instance;
    }


    public void setLocalPlayerID(String playerid)
    {
        mplayerid = playerid;
    }

    public String getPlayerID(GoogleApiClient apiClient)
    {
        // When the client is disconnected, the last cached ID is returned, which may be the one
        // set by setLocalPlayerID.
        if (apiClient.isConnected()) {
            mplayerid = Games.Players.getCurrentPlayerId(apiClient);
        }

        return mplayerid;
    }

    public void updateLocalUserstats(Context ctx, JSONObject newuserstats)
    {
        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("userstats", newuserstats.toString());
        // commit writes synchronously before returning.
        editor.commit();

    }

    public JSONObject getUserstatsFromLocal(Context ctx)
    {
        JSONObject userstats = null;

        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);

        try {

            // Returns null when the stored text does not parse as a JSON object.
            userstats = new JSONObject(sp.getString("userstats", ""));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return userstats;
    }

    public void updateLocalUserHaxs(Context ctx, JSONArray newuserhaxs)
    {
        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("userhaxs", newuserhaxs.toString());
        editor.commit();

    }

    public String getLocalUserID(Context ctx)
    {
        String userid = "";
        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        try
        {
            JSONObject userstats = new JSONObject(sp.getString("userstats", ""));
            // An empty stats object, a missing UserID key or unparsable text all return the cached
            // player ID.
            if(userstats.length() == 0)
            {
                userid = mplayerid;
            }
            else
            {
                userid = userstats.getString("UserID");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            userid = mplayerid;
        }

        return userid;
    }

    public void addHaxToUserHaxs(Hax hax, Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        try
        {
            JSONArray AllHaxsList = new JSONArray(sp.getString("jsonHaxs", ""));
            boolean found = false;
            int index = -1;
            for(int i=0; i<AllHaxsList.length(); i++) //look the hax we want to add index
            {
                JSONObject jsonhax = AllHaxsList.getJSONObject(i);
                int haxid = jsonhax.getInt("HaxID");
                if(haxid == hax.HaxID)
                {
                    found = true;
                    index = i;
                    break;
                }
            }

            // If the HaxID is not in the catalog, or either stored array fails to parse, nothing
            // is written.
            if(found)
            {
                JSONObject jsonhax = AllHaxsList.getJSONObject(index);
                JSONArray oldhaxlist = new JSONArray(sp.getString("userhaxs", ""));
                // The catalog entry is appended instead of the passed Hax, so only catalog fields
                // are stored; calling twice adds two entries.
                oldhaxlist.put(jsonhax);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("userhaxs", oldhaxlist.toString());
                editor.commit();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public JSONArray getUserHaxsFromLocal(Context ctx)
    {
        JSONArray userhaxs = null;

        SharedPreferences sp = ctx.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);

        try {

            // Returns null when the stored text does not parse as a JSON array.
            userhaxs = new JSONArray(sp.getString("userhaxs", ""));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return userhaxs;
    }

}
