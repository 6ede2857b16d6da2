/*
 * Runs a blocking update screen that brings the stored hax data and images up to the server's
 * latest patch. onStart plays a loading animation and calls getServerResources, which reads the
 * stored patch number and starts updateResources. That task fetches the server's hax list, saves
 * it to shared preferences, then for each entry newer than the stored patch copies a bundled asset
 * or downloads the image into private storage, advancing the progress bar. On success it stores
 * the highest patch and opens HomeActivity; the first failure stops the loop and shows
 * diagErroredUpdate, whose buttons retry or leave for MainActivity.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;

import eldaren.gr1d.util.PostRequest;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity
{
    /**
     * Highest "Patch" seen in the current server list; written to preferences only after a fully
     * successful run.
     */
    public int LatestPatch;
    /**
     * Patch level already on the device; entries at or below it are skipped.
     */
    public int CurrentPatch;
    Runnable updateTask;
    final Handler mhandler = new Handler();
    public AlertDialog diagErroredUpdate;
    public AlertDialog diagNeedUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick retry or cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.text_retryupdate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                // Retry repeats the whole read-and-download cycle with a fresh task.
                getServerResources();
            }
        });
        builder.setNeutralButton(R.string.text_cancelupdate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                //The user doesn't want to update, therefore we set first time to true since he cancelled the update.
                SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("firsttime", true);
                // Committed synchronously so the flag is stored before MainActivity starts.
                editor.commit();

                //Return to the main activity
                Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setIcon(R.drawable.dead_cells);
        builder.setTitle(R.string.text_error_updating_title);
        builder.setMessage(R.string.text_error_updating_msg);
        diagErroredUpdate = builder.create();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        //The animation will always need to play
        ImageView img = (ImageView) findViewById(R.id.loadinganimationimg);
        img.setBackgroundResource(R.drawable.loading_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();

        getServerResources();
    }

    /**
     * Left empty so the back key cannot interrupt an update.
     */
    public void onBackPressed()
    {
        //We don't want the user leaving this activity
    }

    private void getServerResources()
    {
        //Recover the latest patch number from shared preferences
        SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
        // Defaults to 0 when never saved, so on a first run every entry with a positive patch is
        // processed.
        CurrentPatch = sp.getInt("CurrentPatch", 0);
        //Start updating the resources.
        new updateResources().execute(new ServerUtils());
    }

    /**
     * Async task to load new content from server.
     */
    private class updateResources extends AsyncTask<ServerUtils, Integer, JSONArray>
    {
        public ProgressBar progressbar;
        public Boolean errored = false;

        //Pre block
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Looked up on the main thread before any progress update needs it.
            progressbar = (ProgressBar) findViewById(R.id.progressBar);
        }


        //If the user canceled the update.
        protected void onCancelled()
        {
            // After cancellation onPostExecute does not run, so the error dialog is not shown from
            // this path; pending server requests are aborted.
            errored = true;
            PostRequest.getInstance().abortRequests();
            Log.e(">Error: ", "User cancelled the update.");
        }

        //Background block
        protected JSONArray doInBackground(ServerUtils... params)
        {
            JSONArray jsonarray = null;

            try
            {
                //Do the request to the server
                JSONObject soutput = params[0].gridServerFunction("getallserverhaxs", "");
                // No answer leaves jsonarray null, which is handled below as an error.
                if (soutput != null)
                {
                    jsonarray = new JSONArray(soutput.get("response").toString());
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (jsonarray != null)
            {
                //We save the response in shared preferences for later use
                SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Saved before any image is processed, so the stored list is updated even if a
                // later image fails.
                editor.putString("jsonHaxs", jsonarray.toString());
                editor.commit();

                //Download the hax images that have a higher patch that the current ones the user has.

                LatestPatch = 0;
                //Iterate the json
                for (int i = 0; i < jsonarray.length(); i++)
                {
                    try
                    {
                        JSONObject json = jsonarray.getJSONObject(i);

                        int haxpatch = json.getInt("Patch");
                        if (haxpatch > LatestPatch)
                        {
                            // Example: patches 1, 3, 2 in that order leave LatestPatch at 3.
                            LatestPatch = haxpatch;
                            // Views may only be touched on the main thread, so the label update is
                            // posted there; the runnable reads LatestPatch when it runs.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TextView txtv = (TextView) findViewById(R.id.updatingtxt2);
                                    txtv.setText("Downloading patch #".concat(Integer.toString(LatestPatch)));
                                }
                            });
                        }

                        //Actual checking
                        if (CurrentPatch < haxpatch)
                        {
                            String imgurl = json.getString("ImageURL");
                            // Stripping the server URL plus "haximages/" leaves the relative name
                            // used to find the bundled copy under the assets' "haxs/" folder.
                            String firstfile = imgurl.replace(ServerUtils.SERVERURL + "haximages/", "");
                            // Saved images are named by HaxID, whatever their source name.
                            String imgfilename = json.getString("HaxID").concat(".png");
                            int allgood = 0;
                            // Patch-1 images ship with the app, so they are copied from assets
                            // instead of downloaded.
                            if (haxpatch == 1)
                            {
                                try
                                {
                                    AssetManager assetManager = getAssets();
                                    try (InputStream asset = assetManager.open("haxs/" + firstfile);
                                         FileOutputStream fos = openFileOutput(imgfilename, MODE_PRIVATE))
                                    {
                                        Bitmap bitmap = BitmapFactory.decodeStream(asset);
                                        // Decoded and re-encoded as PNG; the quality argument has
                                        // no effect for this lossless format.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    }
                                    allgood = 1;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                // A return of 0 is treated as a failed download below.
                                allgood = params[0].DownloadAndSaveImage(imgurl, imgfilename, UpdateActivity.this);
                            }

                            //Check if an error occured
                            if (allgood == 0)
                            {
                                errored = true;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // An entry lacking a field counts as a failed image.
                        e.printStackTrace();
                        errored = true;
                    }
                    catch (Exception e)
                    {
                        // Other exceptions are only logged and leave errored unchanged, so the
                        // loop moves on to the next entry.
                        e.printStackTrace();
                    }

                    if (errored)
                    {
                        // The first failure stops the loop; since CurrentPatch is not saved, a
                        // retry reprocesses every entry above the old patch.
                        return null;
                    }

                    // Example: after the first of four entries, (0+1)/4 × 100 gives 25.
                    float percent = (float)(i+1) / jsonarray.length();
                    percent *= 100;

                    // Delivered to onProgressUpdate on the main thread.
                    publishProgress((int) percent);
                }
            }
            else
            {
                errored = true;
                Log.e(">Error: ", "json array couldn't be fetched from server.");
            }

            return jsonarray;
        }

        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            progressbar.setProgress(progress[0]);
        }

        //After block
        protected void onPostExecute(JSONArray jsonArray)
        {
            //Since the updating has ended, we remove the runnable in the handler.
            mhandler.removeCallbacks(updateTask);

            if (errored)
            {
                // The dialog's retry and cancel buttons are the only ways forward.
                diagErroredUpdate.show();
            }
            else
            {
                //Save the latest patch in shared preferences
                SharedPreferences shpr = getSharedPreferences("sharedprefs", MODE_PRIVATE);
                SharedPreferences.Editor edtr = shpr.edit();
                // Storing the maximum means the next run skips every entry already handled.
                edtr.putInt("CurrentPatch", LatestPatch);
                edtr.commit();
                //Return to the home
                Intent intent = new Intent(UpdateActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
