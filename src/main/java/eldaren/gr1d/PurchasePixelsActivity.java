/*
 * Store screen that sells one consumable SKU worth 100 "SpecialCoins". onCreate shows the locally
 * stored Coins and SpecialCoins, disables the buy button, sets up IabHelper and queries the
 * inventory. A purchase still unconsumed there is consumed first; if there is none, the button is
 * enabled. A purchase goes through consumeItem, a second inventory query, consumeAsync and
 * mConsumeFinishedListener, which edits mUserstats and runs UpdateUserStats to upload it, save it
 * locally and refresh the screen. mHelper is nulled on destroy and on back, and the listeners
 * check it before use; menu music starts on start and resume and pauses on pause.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eldaren.gr1d.billingutil.IabHelper;
import eldaren.gr1d.billingutil.IabResult;
import eldaren.gr1d.billingutil.Inventory;
import eldaren.gr1d.billingutil.Purchase;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePixelsActivity extends Activity {

    private static final String TAG =
            "eldaren.gr1d";

    //Different in-app items
    static final String ITEM_SKU = "purchase_100pixels";

    /**
     * Loaded from local storage in onCreate, changed in place when a consume succeeds, then
     * reloaded in onUserStatsUpdated.
     */
    public JSONObject mUserstats = null;
    // The helper object
    IabHelper mHelper;
    /**
     * Created on first use by showAnimatedDialog and reused after that.
     */
    public Dialog mAnimatedLoadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_pixels);


        // If either key is missing, the JSONException is only printed and the text views keep
        // their layout text.
        mUserstats = UserManager.getInstance().getUserstatsFromLocal(this);
        //Set TextViews as bytes and pixels
        try{
            TextView bytes = (TextView) findViewById(R.id.textBytes);
            bytes.setText(mUserstats.getString("Coins"));

            TextView px = (TextView) findViewById(R.id.textPx);
            px.setText(mUserstats.getString("SpecialCoins"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Disable button until the inventory has been queried
        findViewById(R.id.purchase100pixelsbutton).setEnabled(false);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Setup is asynchronous, and the inventory query waits for its callback, so nothing
        // touches billing before setup reports back.
        mHelper = new IabHelper(PurchasePixelsActivity.this, base64EncodedPublicKey);

        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               Log.d("eldaren.gr1d","In-app Billing setup failed: " + result);
                                           }

                                           // Have we been disposed of in the meantime? If so, quit.
                                           if (mHelper == null) return;

                                           // The first query finds a purchase left unconsumed from
                                           // an earlier session so it can be credited before a new
                                           // one is allowed.
                                           Log.d("eldaren.gr1d","Setup successful. Querying inventory.");
                                           mHelper.queryInventoryAsync(mGotInventoryListener);
                                       }
                                   });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Music is started in both onStart and onResume, and paused in onPause.
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MusicManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    /**
     * On failure, the buy button stays disabled. If a pending purchase is found, it is consumed
     * and the button stays off until onUserStatsUpdated enables it. Otherwise the button is
     * enabled now.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    Log.d("eldaren.gr1d","Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        Log.e("eldaren.gr1d","Failed to query inventory: " + result);
                        return;
                    }

                    Log.d("eldaren.gr1d","Query inventory was successful.");

                    //Check if there is a purchase to be consumed
                    Purchase pixelPurchase = inventory.getPurchase(ITEM_SKU);
                    if(pixelPurchase != null){
                        Log.d("eldaren.gr1d","We have pixels to consume. Consuming it.");
                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                                mConsumeFinishedListener);
                    }
                    else{
                        //Enable the purchase button
                        ((Button) findViewById(R.id.purchase100pixelsbutton)).setEnabled(true);
                        Log.d("eldaren.gr1d","Initial inventory query finished; enabling main UI.");
                    }
                }
            };

    /**
     * The button stays disabled until the purchase listener or onUserStatsUpdated enables it
     * again; request code 10001 comes back through onActivityResult into
     * mHelper.handleActivityResult.
     */
    public void buyClick(View view) {
        //Disable button until purchase is processed
        findViewById(R.id.purchase100pixelsbutton).setEnabled(false);

        mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,
                mPurchaseFinishedListener, "");
    }

    /**
     * A failed purchase re-enables the button and shows the retry toast; a success for ITEM_SKU
     * goes on to consumption, and any other SKU leaves the button disabled.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (result.isFailure()) {
                        Log.d("eldaren.gr1d","Error purchasing: " + result);
                        findViewById(R.id.purchase100pixelsbutton).setEnabled(true);
                        onServerError();
                    }

                    else if (purchase.getSku().equals(ITEM_SKU)) {
                        //Need to consume the item
                        consumeItem();
                    }
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow; only
        // other results reach the default handling.
        if (!mHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Consumption works from the purchase found by a new inventory query rather than from the
     * object given to the purchase listener.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    IabHelper.QueryInventoryFinishedListener
            mReceivedInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {

                    // On success, the inventory entry for ITEM_SKU is consumed, and its result
                    // arrives in mConsumeFinishedListener.
                    if (result.isFailure()) {
                        // Handle failure
                        onServerError();
                    } else {
                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                                mConsumeFinishedListener);
                    }
                }
            };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new
                    IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase,
                                                      IabResult result) {

                            // The stats change in place before the server confirms, e.g.
                            // SpecialCoins 250 becomes 350, AdvancedBought 2 becomes 3, and isVip
                            // is set to 1; UpdateUserStats then uploads them.
                            if (result.isSuccess()) {
                                Log.e("PIXELS BOUGHT","PIXELS BOUGHT SUCCESSFULLY");
                                try {
                                    //Update userstats server
                                    int oldpixels = mUserstats.getInt("SpecialCoins");
                                    int newpixels = oldpixels + 100;
                                    int oldadvbought = mUserstats.getInt("AdvancedBought");
                                    mUserstats.put("isVip",1);
                                    mUserstats.put("SpecialCoins",newpixels);
                                    mUserstats.put("AdvancedBought",oldadvbought+1);
                                    // The ServerUtils instance is passed as the task parameter and
                                    // used in doInBackground as server[0].
                                    new UpdateUserStats(mUserstats).execute(new ServerUtils());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("Error","Error retrieving pixel data from userstats when purchasing");
                                    onServerError();
                                }
                            } else {
                                // handle error
                                Log.e("ERROR CONSUMING ITEM","SOMETHING WENT WRONG UPON CONSUMING THE ITEM");
                                onServerError();
                            }
                        }
                    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing releases the billing helper, and setting it to null makes pending listeners
        // return early.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;

    }

    @Override
    public void onBackPressed(){
        // Like onDestroy, it releases the helper; then it sets the continue-music flag, opens
        // StoreActivity and finishes this screen.
        super.onBackPressed();
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        MusicManager.setcontinueMusic(true);

        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
        finish();
    }

    public void onUserStatsUpdated(){
        // Reloads from local storage, which UpdateUserStats has just written, so the labels show
        // the saved values and not only the in-memory edits.
        mUserstats = UserManager.getInstance().getUserstatsFromLocal(this);
        try {
            TextView bytes = (TextView) findViewById(R.id.textBytes);
            bytes.setText(mUserstats.getString("Coins"));

            TextView px = (TextView) findViewById(R.id.textPx);
            px.setText(mUserstats.getString("SpecialCoins"));

        }catch(JSONException e){
            e.printStackTrace();
        }
        //Enable the button again
        findViewById(R.id.purchase100pixelsbutton).setEnabled(true);

        //Show popup that the pixels were added!
        LayoutInflater inflater = LayoutInflater.from(this);
        View promptView = inflater.inflate(R.layout.successpixelpurchase_dialog, null);
        // The dialog uses a custom layout whose OK frame dismisses it, and setCancelable lets back
        // close it too.
        final AlertDialog alertD = new AlertDialog.Builder(this).create();

        FrameLayout buttonOk = (FrameLayout) promptView.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.setCancelable(true);
        alertD.setView(promptView);
        alertD.show();
    }

    public void onServerError(){
        //Show an error when the server screws up
        Toast.makeText(PurchasePixelsActivity.this, R.string.retrycontactsupport_txt, Toast.LENGTH_SHORT).show();
    }


    //Async task to update user stats
    protected class UpdateUserStats extends AsyncTask<ServerUtils, Long, Boolean>{
        /**
         * The edited stats to upload and, after a confirmed upload, to save locally.
         */
        JSONObject userStats = null;
        /**
         * Set in doInBackground when the server returns nothing or the reply cannot be read, and
         * read in onPostExecute.
         */
        Boolean errored = false;
        public UpdateUserStats(JSONObject userstats){
            userStats = userstats;
        }

        /**
         * Runs on the UI thread before the upload, so the blocking loading dialog appears first.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            showAnimatedDialog();
        }

        @Override
        protected Boolean doInBackground(ServerUtils... server) {
            // The stats are sent wrapped as {"userdata": {...}}; only a "response" field whose
            // string form is "true" counts as success, so a reply of false or "false" returns
            // false without setting errored.
            JSONObject soutput = server[0].gridServerFunction("updateuserdata","{\"userdata\":" + userStats.toString() + "}");
            Boolean response = false;
            try {
                if (soutput != null) {
                    if (soutput.get("response").toString().equals("true")) {
                        response = true;
                    }
                } else {
                    errored = true;
                }
            }catch(JSONException e){
                e.printStackTrace();
                errored = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean success){
            super.onPostExecute(success);
            dismissAnimatedDialog();
            // Both checks must pass, so either a false reply or a failed request leads to
            // onServerError.
            if(success && !errored){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PurchasePixelsActivity.this, getString(R.string.textUserDataUpdated), Toast.LENGTH_SHORT).show();
                    }
                });
                // Local storage is updated only after the server confirms, and onUserStatsUpdated
                // then reads it back.
                UserManager.getInstance().updateLocalUserstats(PurchasePixelsActivity.this, userStats);
                onUserStatsUpdated();

            }
            else{
                onServerError();
            }
        }
    }

    public void showAnimatedDialog(){
        if(mAnimatedLoadingDialog==null){
            mAnimatedLoadingDialog = new Dialog(PurchasePixelsActivity.this);
            // requestFeature is called before setContentView, which is the order Window requires
            // for requesting a feature.
            mAnimatedLoadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.loading_dialog, null);
            mAnimatedLoadingDialog.setContentView(contentView);
            mAnimatedLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView image = (ImageView) contentView.findViewById(R.id.loading);
            final AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
            // The dialog cannot be cancelled, so it blocks input until dismissAnimatedDialog runs
            // in onPostExecute.
            mAnimatedLoadingDialog.setCancelable(false);
            mAnimatedLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The frame animation starts only once the dialog is shown, when its window is
                    // attached.
                    animation.start();
                }
            });

        }
        // The show call is skipped if the dialog is already up.
        if(!mAnimatedLoadingDialog.isShowing()) {
            mAnimatedLoadingDialog.show();
        }
    }


    public void dismissAnimatedDialog(){
        // Works even when the dialog was never created.
        if(mAnimatedLoadingDialog != null) {
            mAnimatedLoadingDialog.dismiss();
        }
    }

    public void onclickbackbutton(View v){
        // The on-screen back control goes through the same cleanup and navigation as the system
        // back key.
        onBackPressed();
    }

}
