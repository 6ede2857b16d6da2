/*
 * Runs the in-game store: it loads the player's stats, the box prices and the rarity percentages
 * from the server, then lets the player buy random-rarity boxes, a weekly featured hax, or lives
 * and attacks, and shows rewarded video ads. Loading is a chain of AsyncTasks: onStart starts
 * GetUserStats, whose result starts GetRewardsData, then GetPercentagesData, and finally
 * updateViews draws balances, prices and the featured card. A purchase click sets
 * mButtonsDeactivated, checks the balance from local stats, rolls a rarity from the box
 * percentages and sends a buy request. A successful buy shows a result dialog, refreshes the
 * inventory, and restarts onStart with mJustBuyed set, so only the stats are fetched again and the
 * already loaded prices are reused. Every server failure goes through onServerError, which clears
 * the lock and returns to the home screen.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

import eldaren.gr1d.managers.Hax;
import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The activity registers itself with AdColony in onCreate for ad-availability and rewarded-video
 * callbacks; the plain AdColonyAdListener callbacks are left empty.
 */
public class StoreActivity extends Activity implements AdColonyAdAvailabilityListener, AdColonyV4VCListener, AdColonyAdListener{

    AdColonyV4VCAd anunci;

    /**
     * Passed to AdColony.configure together with the zone string; the same zone string is also
     * polled with statusForZone in onCreate.
     */
    String app_id = "YOUR_ADCOLONY_APP_ID";
    String zone_ids = "YOUR_ADCOLONY_ZONE_ID";
    public boolean mAdClicked = false;
    /**
     * Set only when a featured purchase request is sent; UserBuysHax.onPostExecute turns it into
     * mFeaturedLimit once the server answers without error.
     */
    public boolean mUserBoughtFeatured = false;
    /**
     * When true, userHasHax reports ownership for any id, so both featured buttons only show the
     * only-once toast for the rest of this activity instance.
     */
    public boolean mFeaturedLimit = false;

    /**
     * Created lazily by showAnimatedDialog and then reused; it stays non-null after being
     * dismissed.
     */
    public Dialog mAnimatedLoadingDialog = null;

    //ESTATS USUARI
    public JSONObject mUserstats = null;

    //REWARDSDATAOBTAINES
    public JSONArray mPrices = null;
    /**
     * Filled by GetPercentagesData; each row carries an integer Box (1 bronze, 2 silver, 3 golden,
     * as getPercentagesofBox maps them) and Cost1..Cost5 weights for rarities 1 to 5.
     */
    public JSONArray mPercentages = null;
    /**
     * Full hax catalogue, each entry read for its Cost and HaxID; it stays null until the
     * percentages step has run, and trytomakePurchase refuses with the default error while it is
     * null.
     */
    public JSONArray mHaxsList = null;

    //Blocks the store buttons while a purchase is in progress
    public boolean mButtonsDeactivated = false;
    /**
     * Set after a successful purchase, just before onStart is called: onStart then skips the
     * loading dialog, and onUserStatsRetrieved clears it and only redraws the views instead of
     * fetching prices again.
     */
    public boolean mJustBuyed = false;
    /**
     * Holds the hax id chosen in trytomakePurchase so onPurchased can draw the obtained card after
     * the server confirms.
     */
    public int mPurchasedHax = HaxsManager.getInstance().ID_HAX_NONE;

    /**
     * Each option pairs a box with one currency; trytomakePurchase charges only that currency and
     * leaves the other cost at 0.
     */
    public enum PurchaseOptions {BRONZEBOX_WBYTES, BRONZEBOX_WPIXELS, SILVERBOX_WBYTES,
        SILVERBOX_WPIXELS, GOLDENBOX_WBYTES, GOLDENBOX_WPIXELS, FEATURED_WBYTES, FEATURED_WPIXELS}
    /**
     * FEATURED has a price row ("featuredhax") but no percentages row, so it is never put in
     * mBoxes.
     */
    public enum BoxType{ BRONZE, SILVER, GOLDEN, FEATURED}

    /**
     * Static, so it is shared by every instance of this activity; onStart refreshes it from the
     * "musicon" preference, and it gates all purchase sounds.
     */
    static private boolean sound_on = true;

    /**
     * A single fixed hax sold directly, without a rarity roll, built from the "featuredhax" price
     * row.
     */
    public class FeaturedItem{
        public int bytescost;
        public int pixelscost;
        public int haxid;

        public FeaturedItem(int bytescost, int pixelscost, int haxID) {
            this.bytescost = bytescost;
            this.pixelscost = pixelscost;
            this.haxid = haxID;
        }
    }

    /**
     * Costs in both currencies plus percentages for rarities 1 to 5, read by getRandomRarity as
     * out-of-100 weights.
     */
    public class BoxHax{
        public BoxType boxtype;
        public int bytescost;
        public int pixelscost;
        public int percentageRarity1;
        public int percentageRarity2;
        public int percentageRarity3;
        public int percentageRarity4;
        public int percentageRarity5;

        public BoxHax(BoxType boxType, int bytesCost, int pixelsCost,
                      int percentageRarity1, int percentageRarity2, int percentageRarity3, int percentageRarity4, int percentageRarity5 ) {
            this.boxtype = boxType;
            this.bytescost = bytesCost;
            this.pixelscost = pixelsCost;
            this.percentageRarity1 = percentageRarity1;
            this.percentageRarity2 = percentageRarity2;
            this.percentageRarity3 = percentageRarity3;
            this.percentageRarity4 = percentageRarity4;
            this.percentageRarity5 = percentageRarity5;
        }
    }
    /**
     * Rebuilt with three entries on each percentages response; until then it is empty and getBox
     * returns null.
     */
    public ArrayList<BoxHax> mBoxes = new ArrayList<>();
    /**
     * Null until the first complete load; the featured click handlers and updateViews dereference
     * it.
     */
    public FeaturedItem mFeaturedHaxBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        try {
            // The package's versionName is embedded in the client options, producing
            // "version:<versionName>,store:google"; if the lookup throws, nothing after it runs
            // and AdColony is not configured at all.
            String version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
            String client_options = "version:"+version+",store:google";
            AdColony.configure( this, client_options, app_id, zone_ids );
            AdColony.addAdAvailabilityListener(this);
            AdColony.addV4VCListener( this );

            // Covers a zone that is already active before any availability callback arrives;
            // otherwise the banner and texts stay as the layout defines them.
            if (AdColony.statusForZone( zone_ids ).equals("active")) {
                findViewById(R.id.banneranunci_oferta).setEnabled(true);
                ((TextView) findViewById(R.id.tx_1)).setText(getString(R.string.open_ad_to_get_lives_combats));
                ((TextView) findViewById(R.id.tx_2)).setText(getString(R.string.open_ad_to_get_lives_combats2));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdColonyAdAvailabilityChange( final boolean available, final String zone_id ) {
        // Posted to the UI thread because views may only be changed there; zone_id is not checked,
        // so a change in any zone toggles the same banner.
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                if ( available ) {
                    findViewById(R.id.banneranunci_oferta).setEnabled(true);
                    ((TextView) findViewById(R.id.tx_1)).setText(getString(R.string.open_ad_to_get_lives_combats));
                    ((TextView) findViewById(R.id.tx_2)).setText(getString(R.string.open_ad_to_get_lives_combats2));
                }
                else {
                    findViewById(R.id.banneranunci_oferta).setEnabled(false);
                    ((TextView) findViewById(R.id.tx_1)).setText(getString(R.string.ad_limit_reached));
                    ((TextView) findViewById(R.id.tx_2)).setText(getString(R.string.ad_limit_reached2));

                }
            }
        });
    }

    @Override
    public void onAdColonyAdAttemptFinished( AdColonyAd ad ) {}
    @Override
    public void onAdColonyAdStarted( AdColonyAd ad ) {}


    /**
     * A successful reward is added to SpecialCoins in the local stats and pushed with
     * UpdateUserStats, whose success path saves locally and calls onUserstatsUpdated, which
     * reloads through onStart; a failed reward reloads directly through onStart.
     */
    @Override
    public void onAdColonyV4VCReward( AdColonyV4VCReward reward )
    {
        if ( reward.success() ) {
            try {
                // Stats are reread from local storage, not from mUserstats, so the reward adds to
                // the latest saved balance: 30 stored pixels plus an amount of 5 puts 35.
                mUserstats = UserManager.getInstance().getUserstatsFromLocal(this);
                int pixls = mUserstats.getInt("SpecialCoins");
                mUserstats.put("SpecialCoins",reward.amount()+pixls);

                int amount = reward.amount();
                String name = reward.name();
                Toast.makeText( this, "" + amount + " " + name + " awarded!" , Toast.LENGTH_SHORT ).show();

                new UpdateUserStats(mUserstats).execute(new ServerUtils());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else
            onStart();
    }


    /**
     * Leaving is refused while a purchase holds the lock; setcontinueMusic(true) is set before
     * HomeActivity starts and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(!mButtonsDeactivated) {
            MusicManager.setcontinueMusic(true);
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
    }

    /**
     * The lock is cleared first, because onBackPressed would otherwise refuse; as a result every
     * server failure ends on the home screen.
     */
    protected void onServerError()
    {
        mButtonsDeactivated = false;
        Toast.makeText(this,getString(R.string.default_error),Toast.LENGTH_SHORT).show();
        dismissAnimatedDialog();
        onBackPressed();
    }

    /**START ACTIVITY*/
    @Override
    protected void onStart() {
        // Besides the lifecycle, this is called directly to reload after an ad reward, a stats
        // update or a purchase; each call starts GetUserStats and with it the whole loading chain.
        super.onStart();
        SharedPreferences sharedPref = getSharedPreferences("sharedprefs",MODE_PRIVATE);
        sound_on = sharedPref.getBoolean("musicon",true);
        MusicManager.start(this, MusicManager.MUSIC_MENU);

        // After a purchase, the obtained dialog or toast is already on screen, so the loading
        // dialog is skipped.
        if(!mJustBuyed) showAnimatedDialog();

        new GetUserStats().execute(new ServerUtils());
    }

    /**
     * Reached from UpdateUserStats after the server accepted new stats; reloading rereads the
     * server copy.
     */
    public void onUserstatsUpdated(){onStart();}

    /**PAUSE ACTIVITY*/
    @Override
    protected void onPause() {
        // Music and AdColony are paused together here and resumed together in onResume.
        super.onPause();
        MusicManager.pause();
        AdColony.pause();
    }

    /**ACTIVITY START INTERACTING WITH USER*/
    @Override
    protected void onResume() {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
        AdColony.resume( this );
    }


    ///SERVER RESPONSES

    public void onUserStatsRetrieved(JSONObject userstats)
    {
        //UPDATE LOCAL DATA
        UserManager.getInstance().updateLocalUserstats(this, userstats);

        // Stored before the branch because updateViews reads Coins and SpecialCoins from
        // mUserstats.
        mUserstats = userstats;

        // Post-purchase reload: prices and boxes from the earlier load are reused, so only
        // balances change on screen; JSON errors go to onServerError like server failures.
        if(mJustBuyed) {
            mJustBuyed = false;
            try {
                updateViews();
            } catch (JSONException e) {
                e.printStackTrace();
                onServerError();
            }
        }
        else new GetRewardsData().execute(new ServerUtils());
    }

    /**
     * Second step of the chain; the price rows are kept for getPricesOfBox and the percentages
     * request follows.
     */
    public void onRewardsPricesRetrieved(JSONArray rewardsprices)
    {
        mPrices = rewardsprices;
        new GetPercentagesData().execute(new ServerUtils());
    }

    /**
     * Last step of the chain: builds the three boxes and the featured item from both tables, then
     * draws everything.
     */
    public void onPercentagesDataRetrieved(JSONArray percentages)
    {
        mPercentages = percentages;

        try {
            // The catalogue is loaded here, so mHaxsList becomes non-null only once the
            // percentages have arrived.
            mHaxsList = HaxsManager.getInstance().getAllHaxsList(this);
        //UPDATE BUTTONS VALUES FROM PRICES
            mBoxes = new ArrayList<>();

            // Price rows supply Bytes and Pixels, percentage rows supply Cost1..Cost5; a missing
            // key raises JSONException and leads to onServerError.
            JSONObject pricesbox1 = getPricesOfBox(BoxType.BRONZE);
            JSONObject percentagesbox1 = getPercentagesofBox(BoxType.BRONZE);
            mBoxes.add(new BoxHax(BoxType.BRONZE,pricesbox1.getInt("Bytes"),pricesbox1.getInt("Pixels"),
                                    percentagesbox1.getInt("Cost1"),percentagesbox1.getInt("Cost2"), percentagesbox1.getInt("Cost3")
                                    ,percentagesbox1.getInt("Cost4"),percentagesbox1.getInt("Cost5")));

            JSONObject pricesbox2 = getPricesOfBox(BoxType.SILVER);
            JSONObject percentagesbox2 = getPercentagesofBox(BoxType.SILVER);
            mBoxes.add(new BoxHax(BoxType.SILVER,pricesbox2.getInt("Bytes"),pricesbox2.getInt("Pixels"),
                    percentagesbox2.getInt("Cost1"),percentagesbox2.getInt("Cost2"), percentagesbox2.getInt("Cost3")
                    ,percentagesbox2.getInt("Cost4"),percentagesbox2.getInt("Cost5")));

            JSONObject pricesbox3 = getPricesOfBox(BoxType.GOLDEN);
            JSONObject percentagesbox3 = getPercentagesofBox(BoxType.GOLDEN);
            mBoxes.add(new BoxHax(BoxType.GOLDEN,pricesbox3.getInt("Bytes"),pricesbox3.getInt("Pixels"),
                    percentagesbox3.getInt("Cost1"),percentagesbox3.getInt("Cost2"), percentagesbox3.getInt("Cost3")
                    ,percentagesbox3.getInt("Cost4"),percentagesbox3.getInt("Cost5")));

            JSONObject pricesFeatured = getPricesOfBox(BoxType.FEATURED);
            // The featured row also carries the HaxID of the item on sale.
            mFeaturedHaxBox = new FeaturedItem(pricesFeatured.getInt("Bytes"),pricesFeatured.getInt("Pixels"),pricesFeatured.getInt("HaxID"));

            updateViews();

        } catch (JSONException e) {
            e.printStackTrace();
            onServerError();
        }
    }

    /**
     * Needs mUserstats, mBoxes and mFeaturedHaxBox to be filled, so it is only reached from the
     * end of the loading chain or from the post-purchase reload; it closes the loading dialog at
     * the end.
     */
    public void updateViews() throws JSONException {

        //UPDATE BUTTONS VALUES FROM PRICES
        ((TextView)findViewById(R.id.textBytes)).setText(Integer.toString(mUserstats.getInt("Coins")));
        ((TextView)findViewById(R.id.textPx)).setText(Integer.toString(mUserstats.getInt("SpecialCoins")));

        ((Button)findViewById(R.id.bytesbox1)).setText(Integer.toString(getBox(BoxType.BRONZE).bytescost).concat("\nBYTES"));
        ((Button)findViewById(R.id.pixelsbox1)).setText(Integer.toString(getBox(BoxType.BRONZE).pixelscost).concat("\nPIXELS"));

        ((Button)findViewById(R.id.bytesbox2)).setText(Integer.toString(getBox(BoxType.SILVER).bytescost).concat("\nBYTES"));
        ((Button)findViewById(R.id.pixelsbox2)).setText(Integer.toString(getBox(BoxType.SILVER).pixelscost).concat("\nPIXELS"));

        ((Button)findViewById(R.id.bytesbox3)).setText(Integer.toString(getBox(BoxType.GOLDEN).bytescost).concat("\nBYTES"));
        ((Button)findViewById(R.id.pixelsbox3)).setText(Integer.toString(getBox(BoxType.GOLDEN).pixelscost).concat("\nPIXELS"));

        ((Button)findViewById(R.id.bytesfeatured)).setText(Integer.toString(mFeaturedHaxBox.bytescost).concat("\nBYTES"));
        ((Button)findViewById(R.id.pixelsfeatured)).setText(Integer.toString(mFeaturedHaxBox.pixelscost).concat("\nPIXELS"));

        // Full hax details for the featured id come from HaxsManager, not from the price row.
        Hax hax = HaxsManager.getInstance().getHax(mFeaturedHaxBox.haxid,this);

        View featuredcard = findViewById(R.id.featuredcard);
        //LAYOUT COMPONENTS
        ImageView cardimage = ((ImageView)featuredcard.findViewById(R.id.card_haximage));
        // The same featuredcard view, cast to FrameLayout so its background can show the rarity
        // frame.
        FrameLayout cardbackground = ((FrameLayout) findViewById(R.id.featuredcard));
        TextView atkvalue = ((TextView) featuredcard.findViewById(R.id.card_atkvalue));
        TextView powvalue = ((TextView) featuredcard.findViewById(R.id.card_powvalue));

        TextView specialvalue = ((TextView) featuredcard.findViewById(R.id.card_specialvalue));
        TextView specialtext = ((TextView) featuredcard.findViewById(R.id.card_specialtext));



        //SET COMPONENTS
        Picasso.with(this).load(getFileStreamPath(Integer.toString(hax.HaxID) + ".png")).into(cardimage);
        // Cost 1 to 5 picks the matching frame; any other value falls back to the cost1 frame.
        switch(hax.Cost){
            case(1):{cardbackground.setBackgroundResource(R.drawable.cost1); break;}
            case(2):{cardbackground.setBackgroundResource(R.drawable.cost2);break;}
            case(3):{cardbackground.setBackgroundResource(R.drawable.cost3);break;}
            case(4):{cardbackground.setBackgroundResource(R.drawable.cost4);break;}
            case(5):{cardbackground.setBackgroundResource(R.drawable.cost5);break;}
            default:{cardbackground.setBackgroundResource(R.drawable.cost1);break;}
        }


        atkvalue.setText(Integer.toString(hax.ATK));
        powvalue.setText(Integer.toString(hax.POW));

        // Attack and power turn green only while the matching doped effect is active on the hax.
        if(hax.active_effects.contains(Hax.effects.DOPED_ATK))
            atkvalue.setTextColor(ContextCompat.getColor(this, R.color.dopedgreen));
        else atkvalue.setTextColor(ContextCompat.getColor(this, R.color.light_grey));
        if(hax.active_effects.contains(Hax.effects.DOPED_DMG))
            powvalue.setTextColor(ContextCompat.getColor(this, R.color.dopedgreen));
        else powvalue.setTextColor(ContextCompat.getColor(this, R.color.light_grey));

        // Only the first positive special stat is shown, checked in the order DIRECTDMG, DOPEATK,
        // DOPEDMG, HEAL, INHIBIT, INVERSOR, RESET; a hax with DOPEATK 2 and HEAL 3 shows "+2" with
        // the attack label.
        if(hax.DIRECTDMG >0 ){
            specialvalue.setText(Integer.toString(hax.DIRECTDMG));
            specialtext.setText(R.string.directdmg_txt);
        }
        else if(hax.DOPEATK >0 ){
            specialvalue.setText("+" + Integer.toString(hax.DOPEATK));
            specialtext.setText(R.string.atk_txt);
        }
        else if(hax.DOPEDMG >0 ){
            specialvalue.setText("+" + Integer.toString(hax.DOPEDMG));
            specialtext.setText(R.string.hp_txt);
        }
        else if(hax.HEAL >0 ){
            specialvalue.setText("+" + Integer.toString(hax.HEAL));
            specialtext.setText(R.string.heal_txt);
        }
        else if(hax.INHIBIT >0 ){
            specialvalue.setText("");
            specialtext.setText(R.string.disable_txt);
        }
        else if(hax.INVERSOR >0 ){
            specialvalue.setText(Integer.toString(hax.INVERSOR));
            specialtext.setText(R.string.stun_txt);
        }
        else if(hax.RESET >0 ){
            specialvalue.setText("");
            specialtext.setText(R.string.reset_txt);
        }
        else {
            specialvalue.setText("");
            specialtext.setText("");
        }


        ((TextView)findViewById(R.id.featured_textb)).setText(getString(R.string.weeklysale_str) + "\n" + hax.Name);



        dismissAnimatedDialog();
    }

    /**
     * Matches each price row's BattleType against a fixed key per box and returns the first match,
     * or null when no row matches.
     */
    public JSONObject getPricesOfBox(BoxType boxtype) throws JSONException {
        String idtofind = "";
        JSONObject object_to_find = null;
        switch (boxtype) {
            case BRONZE:
                idtofind = "bronzeprice";
                break;
            case SILVER:
                idtofind = "silverprice";
                break;
            case GOLDEN:
                idtofind = "goldenbox";
                break;
            case FEATURED:
                idtofind = "featuredhax";
                break;


        }

        // Linear scan; the price table is small, and a repeated key returns its first row.
        for(int i = 0; i< mPrices.length(); ++i){
            if(mPrices.getJSONObject(i).getString("BattleType").equals(idtofind))
            {
                object_to_find = mPrices.getJSONObject(i);
                break;
            }
        }

            return object_to_find;
    }

    /**
     * FEATURED has no case, so idtofind stays 0 and only a row with Box 0 could match; the shown
     * code never asks for it.
     */
    public JSONObject getPercentagesofBox(BoxType boxtype) throws JSONException {
        int idtofind = 0;
        JSONObject object_to_find = null;
        switch (boxtype) {
            case BRONZE:
                idtofind = 1;
                break;
            case SILVER:
                idtofind = 2;
                break;
            case GOLDEN:
                idtofind = 3;
                break;

        }

        // Returns the first row whose Box equals the id, or null.
        for(int i = 0; i< mPercentages.length(); ++i){
            if(mPercentages.getJSONObject(i).getInt("Box")==(idtofind))
            {
                object_to_find = mPercentages.getJSONObject(i);
                break;
            }
        }

        return object_to_find;
    }

    /**
     * Linear search of mBoxes; returns null before the percentages step has built the list.
     */
    public BoxHax getBox(BoxType boxtype) {
        BoxHax thebox = null;

        for(int i = 0; i< mBoxes.size(); ++i){
            if(mBoxes.get(i).boxtype==(boxtype))
            {
                thebox = mBoxes.get(i);
                break;
            }
        }

        return thebox;
    }


    // Walks the cumulative percentages; anything not covered falls back to rarity 1
    public int getRandomRarity(int pc1, int pc2, int pc3, int pc4, int pc5)
    {
        // nextInt(100) gives 0 to 99, and each weight is subtracted in turn until the value goes
        // negative; with weights 50,30,15,4,1, a draw of 62 becomes 12, then -18, giving rarity 2,
        // while a draw of 10 becomes -40 at once and keeps rarity 1.
        Random r = new Random(System.currentTimeMillis());
        int num = r.nextInt(100);

        int rarity = 1;
        num-=pc1;
        // A weight of 0 can never send num below zero, so that rarity is never rolled; weights
        // summing to less than 100 leave the top draws at rarity 1, e.g. 50,30,10,0,0 with a draw
        // of 95 ends at 5.
        if(num>=0) {
            num -= pc2;
            if (num < 0) rarity = 2;
            else {
                num -= pc3;
                if (num < 0) rarity = 3;
                else {
                    num -= pc4;
                    if (num < 0) rarity = 4;
                    else {
                        num -= pc5;
                        if (num < 0) rarity = 5;
                    }
                }
            }
        }

        return rarity;
    }


    //ONDACLICKPURCHASEBUTTON
    public void trytomakePurchase(PurchaseOptions purchaseOptions){

        // The buy sound plays before any check, so it is heard even when the purchase is refused.
        if(sound_on){
            final MediaPlayer mp = MediaPlayer.create(this, R.raw.store_buy);
            mp.start();
        }

        try {
            int bytescost = 0;
            int pixelscost = 0;
            boolean skiprandom = false;
            // Balance and user id come from the local stats copy, not from mUserstats.
            JSONObject buyer = UserManager.getInstance().getUserstatsFromLocal(this);
            String userid = buyer.getString("UserID");

            // An empty UserID or a catalogue that has not loaded yet refuses the purchase with the
            // default error and releases the lock.
            if(!userid.equals("") && mHaxsList!= null)
            {
                BoxHax boxclicked = null;

                // Each case sets exactly one cost from the clicked box; the featured cases also
                // skip the rarity roll.
                switch (purchaseOptions){

                    case BRONZEBOX_WBYTES: {
                            boxclicked = getBox(BoxType.BRONZE);
                            bytescost = boxclicked.bytescost;
                            break;

                        }
                    case BRONZEBOX_WPIXELS:
                        {
                            boxclicked = getBox(BoxType.BRONZE);
                            pixelscost = boxclicked.pixelscost;
                            break;
                        }

                    case SILVERBOX_WBYTES:
                        {
                            boxclicked = getBox(BoxType.SILVER);
                            bytescost = boxclicked.bytescost;
                            break;
                        }
                    case SILVERBOX_WPIXELS:
                        {
                            boxclicked = getBox(BoxType.SILVER);
                            pixelscost = boxclicked.pixelscost;
                            break;
                        }

                    case GOLDENBOX_WBYTES:
                        {
                            boxclicked = getBox(BoxType.GOLDEN);
                            bytescost = boxclicked.bytescost;
                            break;
                        }
                    case GOLDENBOX_WPIXELS:
                        {
                            boxclicked = getBox(BoxType.GOLDEN);
                            pixelscost = boxclicked.pixelscost;
                            break;
                        }
                        case FEATURED_WBYTES:
                        {
                            bytescost = mFeaturedHaxBox.bytescost;
                            skiprandom = true;
                            break;
                        }
                        case FEATURED_WPIXELS:
                            {
                                pixelscost = mFeaturedHaxBox.pixelscost;
                                skiprandom = true;
                                break;
                            }
                }



                //CHECK IF THE USER HAS ENOUGH MONEY
                if (buyer.getInt("Coins") - bytescost >= 0 && buyer.getInt("SpecialCoins") - pixelscost >= 0) {

                    // Reached only when both balances cover their cost: Coins 100 against a bronze
                    // bytes cost of 40 leaves 60, and the unused currency compares against 0.
                    if(!skiprandom) {
                        //GENEREM RANDOM RARITY
                        int rarity = getRandomRarity(boxclicked.percentageRarity1, boxclicked.percentageRarity2, boxclicked.percentageRarity3, boxclicked.percentageRarity4, boxclicked.percentageRarity5);


                        // Every catalogue hax whose Cost equals the rolled rarity is equally
                        // likely; with no hax of that rarity, nextInt(0) throws
                        // IllegalArgumentException and the catch below releases the lock.
                        ArrayList<Integer> rouletteofhaxs = new ArrayList<>();

                        for (int i = 0; i < mHaxsList.length(); ++i) {
                            if (mHaxsList.getJSONObject(i).getInt("Cost") == rarity) {
                                rouletteofhaxs.add(mHaxsList.getJSONObject(i).getInt("HaxID"));
                            }
                        }

                        Random r = new Random(System.currentTimeMillis());
                        int randomindex = r.nextInt(rouletteofhaxs.size());
                        int haxid = rouletteofhaxs.get(randomindex);
                        // Stored before the request so onPurchased can render the same hax once
                        // the server answers.
                        mPurchasedHax = haxid;

                        new UserBuysHax(userid, haxid, bytescost, pixelscost).execute(new ServerUtils());
                    }
                    else {
                        // The featured path buys the fixed hax and flags the featured purchase for
                        // UserBuysHax.onPostExecute.
                        mPurchasedHax = mFeaturedHaxBox.haxid;
                        mUserBoughtFeatured = true;
                        new UserBuysHax(userid, mPurchasedHax, bytescost, pixelscost).execute(new ServerUtils());
                    }

                } else {
                    // Refusals release the lock at once because no request is running.
                    Toast.makeText(this, R.string.notenoughmoney, Toast.LENGTH_SHORT).show();
                    mButtonsDeactivated = false;
                }
            }
            else {
                Toast.makeText(this, R.string.default_error, Toast.LENGTH_SHORT).show();
                mButtonsDeactivated = false;
            }

        } catch (Exception e) {
            // Any failure in this method, including a null box or an empty roulette, only releases
            // the lock; no toast is shown.
            e.printStackTrace();
            mButtonsDeactivated = false;
        }
    }

    //ONPURCHASED + ANIMATIONDIALOG
    public void onPurchased(boolean purchaseResult)
    {
        // A true result shows the obtained card; a false result from the server goes to
        // onServerError, which leaves the store.
        if(purchaseResult) {
            LayoutInflater layoutInflater = LayoutInflater.from(StoreActivity.this);
            View promptView = layoutInflater.inflate(R.layout.layout_store_obtaineddialog, null);
            final AlertDialog alertD = new AlertDialog.Builder(StoreActivity.this).create();
            // The card shows the hax stored in mPurchasedHax by trytomakePurchase.
            Hax item = HaxsManager.getInstance().getHax(mPurchasedHax, this);


            ImageView haximage = (ImageView) promptView.findViewById(R.id.card_haximage);
            TextView cardhaxname = (TextView) promptView.findViewById(R.id.card_haxname);
            cardhaxname.setText(item.Name);

            TextView cardrarity = (TextView) promptView.findViewById(R.id.card_rarity);
            int color = 0;
            String rarity = "";
            // Rarity text and colour follow Cost 1 to 5; any other value shows rarity 1 in light
            // grey.
            switch (item.Cost) {
                case (1): {
                    color = (R.color.light_grey);
                    rarity = getString(R.string.rarity_1);
                    break;
                }
                case (2): {
                    color = (R.color.dopedgreen);
                    rarity = getString(R.string.rarity_2);
                    break;
                }

                case (3): {
                    color = (R.color.bluerarity3);
                    rarity = getString(R.string.rarity_3);
                    break;
                }

                case (4): {
                    color = (R.color.purplecondition);
                    rarity = getString(R.string.rarity_4);
                    break;
                }


                case (5): {
                    color = (R.color.salmon);
                    rarity = getString(R.string.rarity_5);
                    break;
                }

                default: {
                    color = (R.color.light_grey);
                    rarity = getString(R.string.rarity_1);
                    break;
                }
            }

            cardrarity.setText(rarity);
            cardrarity.setTextColor(ContextCompat.getColor(this, color));

            Bitmap bitmap = HaxsManager.getInstance().getHaxBitmap(item.HaxID, this);
            // The bitmap is scaled to 300 by 300 pixels without filtering.
            haximage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 300, 300, false));

            // The order here differs from updateViews: DOPEATK, DOPEDMG, INHIBIT, INVERSOR, RESET,
            // DIRECTDMG, then HEAL; "-" stays when no special stat is positive.
            String special = "-";
            if (item.DOPEATK > 0) special = ("+" + item.DOPEATK + getString(R.string.haxdesc_atkadjacents));
            else if (item.DOPEDMG > 0) special = ("+" + item.DOPEDMG + getString(R.string.haxdesc_hpadjacents));
            else if (item.INHIBIT > 0) special = getString(R.string.haxdesc_disable);
            else if (item.INVERSOR > 0) special = item.INVERSOR + getString(R.string.haxdesc_stun);
            else if (item.RESET > 0) special = getString(R.string.haxdesc_reset);
            else if (item.DIRECTDMG > 0) special = item.DIRECTDMG + getString(R.string.haxdesc_directdmg);
            else if (item.HEAL > 0) special = getString(R.string.haxdesc_heal1) + item.HEAL + getString(R.string.haxdesc_hpadjacents);

            ((TextView) promptView.findViewById(R.id.card_atkvalor)).setText(Integer.toString(item.ATK));
            ((TextView) promptView.findViewById(R.id.card_hpvalor)).setText(Integer.toString(item.POW));
            ((TextView) promptView.findViewById(R.id.card_specialvalor)).setText(special);

            ImageView img = (ImageView) promptView.findViewById(R.id.electricanimationimg);
            img.setBackgroundResource(R.drawable.electric_animation);
            // The animation is the ImageView's background, set just above, and it is stopped when
            // the confirm button closes the dialog.
            final AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
            frameAnimation.start();

            FrameLayout confirmbtn = (FrameLayout) promptView.findViewById(R.id.confirmbutton);
            // The purchase lock stays on until the player confirms this dialog, not when the
            // server answers.
            confirmbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mButtonsDeactivated = false;
                    frameAnimation.stop();
                    alertD.dismiss();
                }
            });
            // Not cancelable, so the confirm button is the only way to close it and release the
            // lock.
            alertD.setCancelable(false);
            alertD.setView(promptView);
            alertD.show();


            if (sound_on) {
                final MediaPlayer mp = MediaPlayer.create(this, R.raw.store_gethax);
                mp.start();
            }

            // The inventory is refreshed so userHasHax sees a newly bought featured hax.
            new GetUserHaxs().execute(new ServerUtils());
            // Must be set before onStart so the reload skips the loading dialog and refreshes only
            // stats and views.
            mJustBuyed = true;
            onStart();
        }
        else onServerError();
    }

    /**
     * Unlike onPurchased, the lock is released here at once because only a toast is shown.
     */
    public void onLivesOrAttacksPurchased(boolean result) {
        if (result) {

            mButtonsDeactivated = false;
            Toast.makeText(this, R.string.purchase_successful_txt,Toast.LENGTH_SHORT).show();

            if(sound_on){
                final MediaPlayer mp = MediaPlayer.create(this, R.raw.store_gethax);
                mp.start();
            }

            mJustBuyed = true;
            onStart();

        }
        else onServerError();
    }


    ///ONCLICK ONACTIVITY/////
    public void onclickpurchasepixels(View v){
        // Navigation is refused during a purchase, as in onBackPressed.
        if(!mButtonsDeactivated) {
            MusicManager.setcontinueMusic(true);
            Intent intent = new Intent(this, PurchasePixelsActivity.class);
            startActivity(intent);
            finish();
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
    }

    /**
     * Each box button uses the same pattern: take the lock, then call trytomakePurchase, which
     * releases it on every refusal path.
     */
    public void onClickBronzeBytes(View v)
    {

        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.BRONZEBOX_WBYTES);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();

    }


    public void onClickBronzePixels(View v)
    {
        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.BRONZEBOX_WPIXELS);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
    }

    public void onClickSilverBytes(View v)
    {
        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.SILVERBOX_WBYTES);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();

    }

    public void onClickSilverPixels(View v)
    {
        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.SILVERBOX_WPIXELS);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
    }

    public void onClickGoldenBytes(View v)
    {
        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.GOLDENBOX_WBYTES);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();

    }

    public void onClickGoldenPixels(View v)
    {
        if(!mButtonsDeactivated) {
            mButtonsDeactivated = true;
            trytomakePurchase(PurchaseOptions.GOLDENBOX_WPIXELS);
        }
        else Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
    }

    /**
     * mFeaturedLimit wins first; otherwise the local inventory is scanned for the id, and a row
     * that fails to parse is skipped.
     */
    public boolean userHasHax(int haxid){
        boolean userhashax = false;

        if(mFeaturedLimit)userhashax = true;
        else{
            JSONArray userhaxs = UserManager.getInstance().getUserHaxsFromLocal(this);
            for(int i = 0; i< userhaxs.length(); ++i){
                try {
                    if(userhaxs.getJSONObject(i).getInt("HaxID") == haxid)
                    {
                        userhashax = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return userhashax;
    }


    /**
     * The ownership check runs before the lock check, so an owned featured hax shows the only-once
     * toast even during a purchase.
     */
    public void onClickFeaturedBytes(View v)
    {
        boolean userhashax = userHasHax(mFeaturedHaxBox.haxid);

        if(userhashax) Toast.makeText(this,R.string.onlyoncefeatured,Toast.LENGTH_SHORT).show();

        else {
            if (!mButtonsDeactivated) {
                mButtonsDeactivated = true;
                trytomakePurchase(PurchaseOptions.FEATURED_WBYTES);
            } else
                Toast.makeText(this, R.string.purchaseinprogress, Toast.LENGTH_SHORT).show();
        }

    }

    //Purchase featured with pixels
    public void onClickFeaturedPixels(View v)
    {

        // Same check and lock as onClickFeaturedBytes, paying in pixels.
        boolean userhashax = userHasHax(mFeaturedHaxBox.haxid);

        if(userhashax) Toast.makeText(this,R.string.onlyoncefeatured,Toast.LENGTH_SHORT).show();

        else {
            if (!mButtonsDeactivated) {
                mButtonsDeactivated = true;
                trytomakePurchase(PurchaseOptions.FEATURED_WPIXELS);
            } else
                Toast.makeText(this, R.string.purchaseinprogress, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not guarded by the purchase lock; the reward arrives later through onAdColonyV4VCReward.
     */
    public void onclickadvertisement(View v)
    {

        AdColonyV4VCAd ad = new AdColonyV4VCAd().withConfirmationDialog().withListener(this);
        ad.show();

    }

    /**
     * The lock and the buy sound come before the checks; 25 SpecialCoins leaves 5 and proceeds,
     * while 19 leaves -1 and shows the not-enough-money toast.
     */
    public void onClickBuyLivesAttacks(View v){
        if(!mButtonsDeactivated)
        {
            mButtonsDeactivated = true;
            if(sound_on){
                final MediaPlayer mp = MediaPlayer.create(this, R.raw.store_buy);
                mp.start();
            }

            try {
                JSONObject buyer = UserManager.getInstance().getUserstatsFromLocal(this);

                String userid = buyer.getString("UserID");
                if(!userid.equals("")) {

                    //CHECK IF ENOUGH MONEY
                    if (buyer.getInt("SpecialCoins") - 20 >= 0)
                    {
                        // The request uses UserManager.getLocalUserID, while the empty-id check
                        // above reads UserID from the stats.
                        new UserBuys5Lives5AttacksFor20Pixels(UserManager.getInstance().getLocalUserID(this)).execute(new ServerUtils());
                    }
                    else {
                        Toast.makeText(this,R.string.notenoughmoney,Toast.LENGTH_SHORT).show();
                        mButtonsDeactivated = false;
                    }
                }
                else {
                    // An empty UserID is treated as a server error, so the store closes.
                    onServerError();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onServerError();
            }

        }
        else{
            Toast.makeText(this,R.string.purchaseinprogress,Toast.LENGTH_SHORT).show();
        }
    }



    public void onclickbackbutton(View v){
        onBackPressed();
    }


    ////SERVER REQUESTS

    protected class GetUserHaxs extends AsyncTask<ServerUtils, Long, JSONArray> {
        /**
         * errored marks a missing output or bad JSON; a server "false" is not an error and yields
         * a null list, and an empty UserID skips the request and also returns null.
         */
        Boolean errored = false;

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray jshaxs = null;
            String userid = "";
            try {
                userid = UserManager.getInstance().getUserstatsFromLocal(StoreActivity.this).getString("UserID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!"".equals(userid)) {
                // The request body is a JSON string built by concatenation around the user id.
                JSONObject soutput = params[0].gridServerFunction("getuserhaxs", "{\"user_id\":\"" + userid + "\"}");

                try {
                    if (soutput != null)
                    {
                        // The response is either the literal "false" or a JSON array of the
                        // player's haxes.
                        if (soutput.get("response").toString().equals("false"))
                            jshaxs = null;
                        else
                            jshaxs = new JSONArray(soutput.get("response").toString());
                    } else
                        errored = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
            return jshaxs;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if(errored) onServerError();
            else onUserHaxsRetrieved(jsonArray);
        }
    }

    /**
     * The list, or null after a "false" answer, replaces the local inventory copy.
     */
    public void onUserHaxsRetrieved(JSONArray haxslist){
        //ACTUALITZEM HAXS INVENTARI
        UserManager.getInstance().updateLocalUserHaxs(this, haxslist);
    }

    /**
     * The third chain step; the request sends an empty argument string and parses "response" as an
     * array.
     */
    protected class GetPercentagesData extends AsyncTask<ServerUtils, Long, JSONArray> {
        Boolean errored = false;

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray mypercentages = null;
            JSONObject soutput = params[0].gridServerFunction("getPercentagesData","");
            try {

                if (soutput != null){
                    mypercentages = new JSONArray(soutput.get("response").toString());
                }
                else
                    errored = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return mypercentages;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if(errored) onServerError();
            else onPercentagesDataRetrieved(jsonArray);
        }
    }

    //PEDIM LES DADES DE LA WEB DE LA STORE
    protected class GetRewardsData extends AsyncTask<ServerUtils, Long, JSONArray> {
        /**
         * Same error handling as GetPercentagesData; the parsed array goes on to
         * onRewardsPricesRetrieved.
         */
        Boolean errored = false;

        @Override
        protected JSONArray doInBackground(ServerUtils... params) {
            JSONArray myrewards = null;
            JSONObject soutput = params[0].gridServerFunction("getRewardsPricesData","");
            try {

                if (soutput != null){
                    myrewards = new JSONArray(soutput.get("response").toString());
                }
                else
                    errored = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return myrewards;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if(errored) onServerError();
            else onRewardsPricesRetrieved(jsonArray);
        }
    }

    /**
     * Sends the whole stats object and saves it locally only after the server answers "true"; any
     * other answer or an error goes to onServerError.
     */
    protected class UpdateUserStats extends AsyncTask<ServerUtils, Long, Boolean> {
        JSONObject userStats = null;
        Boolean errored = false;

        public UpdateUserStats(JSONObject userstats) {
            userStats = userstats;
        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {
            // The stats are embedded as a nested object under "userdata".
            JSONObject soutput = params[0].gridServerFunction("updateuserdata","{\"userdata\":"+userStats.toString()+"}");
            Boolean response = false;
            try {

                if (soutput != null)
                    if(soutput.get("response").toString().equals("true")) response = true;
                    else response = false;
                else
                    errored = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Local stats are saved before onUserstatsUpdated so the reload reads the new balance.
            if(success && !errored)
            {
                UserManager.getInstance().updateLocalUserstats(StoreActivity.this, userStats);
                onUserstatsUpdated();
            }
            else onServerError();
        }
    }

    /**
     * First chain step; with an empty UserID no request is made and null is passed on as a result,
     * not as an error.
     */
    protected class GetUserStats extends AsyncTask<ServerUtils, Long, JSONObject> {
        JSONObject userStats = null;
        Boolean errored = false;

        @Override
        protected JSONObject doInBackground(ServerUtils... params) {
            JSONObject jsstats = null;
            String userid = "";
            try {
                userid = UserManager.getInstance().getUserstatsFromLocal(StoreActivity.this).getString("UserID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!"".equals(userid)) {
                // Fetches the server copy of the player's stats, parsed as a JSON object from
                // "response".
                JSONObject soutput = params[0].gridServerFunction("getorinituserdata", "{\"user_id\":\"" + userid + "\"}");
                try {
                    if (soutput != null)
                        jsstats = new JSONObject(soutput.get("response").toString());
                    else
                        errored = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
            return jsstats;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if(errored) onServerError();
            else {
                userStats = jsonObject;
                onUserStatsRetrieved(userStats);
            }
        }
    }

    /**
     * Carries the purchase parameters into the background request; the loading dialog shows while
     * it runs.
     */
    protected class UserBuysHax extends AsyncTask<ServerUtils, Long, Boolean> {

        public String useridbuy;
        public int haxidbuy;
        public int bytesbuy;
        public int pixelsbuy;

        Boolean errored = false;

        public UserBuysHax(String userid, int haxid, int bytes, int pixels){
            useridbuy = userid;
            haxidbuy = haxid;
            bytesbuy = bytes;
            pixelsbuy = pixels;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {


            // All values are sent as strings: user "u1", hax 7, bytes 40, pixels 0 give
            // {"user_id":"u1", "hax_id":"7", "bytes":"40", "pixels":"0"}.
            JSONObject soutput = params[0].gridServerFunction("buyHax","{\"user_id\":\""+useridbuy+"\", \"hax_id\":\""+haxidbuy+"\", \"bytes\":\""+bytesbuy+"\", \"pixels\":\""+pixelsbuy+"\"}");
            Boolean response = false;
            try {

                if (soutput != null){

                    if(soutput.get("response").toString().equals("true")) response = true;
                    else response = false;
                }
                else
                    errored = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean purchaseResult) {
            super.onPostExecute(purchaseResult);
            // A "false" answer is not errored, so onPurchased receives false and itself calls
            // onServerError.
            if(!errored) {
                dismissAnimatedDialog();

                //IF USER BOUGHT FEATURED, BLOCK SO HE CANNOT BUY AGAIN
                if (mUserBoughtFeatured) mFeaturedLimit = true;

                // The featured limit is set before the result is handled.
                onPurchased(purchaseResult);
            }
            else onServerError();

        }
    }

    /**
     * The price of 20 pixels is checked only on the client in onClickBuyLivesAttacks; the request
     * carries only the user id.
     */
    protected class UserBuys5Lives5AttacksFor20Pixels extends AsyncTask<ServerUtils, Long, Boolean> {

        public String useridbuy;

        Boolean errored = false;

        public UserBuys5Lives5AttacksFor20Pixels(String userid){
            useridbuy = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected Boolean doInBackground(ServerUtils... params) {


            JSONObject soutput = params[0].gridServerFunction("buy5Lives5AttacksFor20Pixels","{\"user_id\":\""+useridbuy+"\"}");
            Boolean response = false;
            try {

                if (soutput != null){

                    if(soutput.get("response").toString().equals("true")) response = true;
                    else response = false;
                }
                else
                    errored = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean purchaseResult) {
            super.onPostExecute(purchaseResult);
            if(!errored) {
                dismissAnimatedDialog();

                // Only a completed request reaches this point; transport or parse errors go to
                // onServerError instead.
                onLivesOrAttacksPurchased(purchaseResult);
            }
            else onServerError();

        }
    }

    ///ANIMATION LOADING
    public void showAnimatedDialog()
    {
        // Built once and reused; onStart and the purchase tasks both call this, and the isShowing
        // check keeps one visible dialog.
        if(mAnimatedLoadingDialog==null) {

            mAnimatedLoadingDialog = new Dialog(this);
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);


            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            // The layout's loading image must hold an AnimationDrawable; it starts on every show
            // through the show listener.
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            animation.start();
                        }
                    }
            );
        }
        if(!mAnimatedLoadingDialog.isShowing())
            mAnimatedLoadingDialog.show();
    }

    public void dismissAnimatedDialog()
    {
        // Does nothing before the first show; the dialog object is kept so later calls can show it
        // again.
        if(mAnimatedLoadingDialog!=null) mAnimatedLoadingDialog.dismiss();
    }

}
