/*
 * Shows an animated title screen and, once a Play Games connection succeeds, stores the player ID
 * and hands off to UpdateActivity. onCreate builds the API client and starts a self-reposting 200
 * ms title animation. onStart connects on its own on every launch except the first, which is
 * tracked in shared preferences; the start button connects on demand. A failed connection goes
 * through BaseGameUtils resolution, and its outcome comes back through onActivityResult with
 * RC_SIGN_IN, which reconnects on success. While a connect is pending, the login button is
 * disabled and shows the loading text; a failure restores it.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;

import eldaren.gr1d.managers.TextAnimator;
import eldaren.gr1d.managers.UserManager;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * One client is shared by every callback; it is built in onCreate, before onStart or the start
     * button can call connect on it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Passed to resolveConnectionFailure and matched in onActivityResult, so the sign-in result
     * can be told apart from other results.
     */
    private static final int RC_SIGN_IN = 9001;
    private boolean mSignInClicked = false;
    private static final int RC_RESOLVE = 5000;
    private static final int RC_UNUSED = 5001;
    final Handler mhandler = new Handler();
    Runnable updateTask;

    /**
     * Set while a resolution flow is pending so that further onConnectionFailed calls do not start
     * a second one; onActivityResult clears it for RC_SIGN_IN.
     */
    private boolean mResolvingConnectionFailure = false;

    private boolean mAutoStartSignInFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both Plus and Games APIs are added with their scopes; onConnected needs Games to read
        // the current player ID.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();

        final TextView txttitle = (TextView) findViewById(R.id.textViewTitle);
        final TextView txtlogin = (TextView) findViewById(R.id.textViewLogin);
        // The task posts itself again every 200 ms, so it keeps running until removeCallbacks in
        // onConnected or onDestroy; the login glyph flips between "{" and ">" only on ticks where
        // getNum() is a multiple of 5, e.g. 10 flips it and 11 to 14 leave it.
        updateTask = new Runnable() {
            @Override
            public void run() {
                String text = "<font color=#eeeeee>GR</font><font color=#ff6651>" + TextAnimator.getInstance().getCharacterTitle() + "</font><font color=#eeeeee>D</font>";
                txttitle.setText(Html.fromHtml(text));
                if (TextAnimator.getInstance().getNum() % 5 == 0) {
                    // getText returns a CharSequence, so contentEquals compares its characters
                    // rather than object identity.
                    if ("{".contentEquals(txtlogin.getText())) {
                        txtlogin.setText(">");
                    } else {
                        txtlogin.setText("{");
                    }
                }
                mhandler.postDelayed(this, 200);
            }
        };
        mhandler.postDelayed(updateTask, 200);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("gr1d", "onStart(): connecting");

        // On the very first launch the flag is only stored as false and no connect happens, so the
        // user must press start; every later launch connects on its own.
        SharedPreferences sp = getSharedPreferences("sharedprefs", MODE_PRIVATE);
        Boolean first_time_opened = sp.getBoolean("firsttime", true);
        if (first_time_opened) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("firsttime", false);
            // commit writes synchronously, so the flag is saved before onStart returns.
            editor.commit();

        } else {
            // connect to the Google Api Client
            mGoogleApiClient.connect();
            //Disable the login button
            findViewById(R.id.button_login_and_play).setEnabled(false);
            TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
            btnlogin.setText(R.string.loading_str);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the reposting loop would keep running and touching this activity's views
        // after it is destroyed.
        mhandler.removeCallbacks(updateTask);
    }

    /**
     * The button is disabled before connect, so further taps cannot start more connection attempts
     * while this one is pending.
     */
    public void onclickstartbutton(View v) {
        //Disable the login button
        findViewById(R.id.button_login_and_play).setEnabled(false);
        TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
        btnlogin.setText(R.string.loading_str);
        mGoogleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //Result from signing in
        if (requestCode == RC_SIGN_IN) {
            // Both flags are reset here so that a later onConnectionFailed may start a fresh
            // resolution.
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            // RESULT_OK means the user finished the sign-in flow, so the client reconnects; any
            // other code restores the login button for a manual retry.
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
                //Disable the login button
                findViewById(R.id.button_login_and_play).setEnabled(false);
                TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
                btnlogin.setText(R.string.loading_str);
            } else {
                //There was an error logging in
                Log.e("GoogleError", "onActivityResultError");
                findViewById(R.id.button_login_and_play).setEnabled(true);
                TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
                btnlogin.setText(R.string.text_login);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connected to Google Play services!
        Log.d("gr1d","onConnected(): connected to Google APIs");
        //Stop updating the title
        mhandler.removeCallbacks(updateTask);

        //Disable the login button
        findViewById(R.id.button_login_and_play).setEnabled(false);
        TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
        btnlogin.setText(R.string.loading_str);


        //Get user ID
        String playerid = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        // The ID is kept in the UserManager singleton for later screens, and finish removes this
        // screen so back does not return to it.
        UserManager.getInstance().setLocalPlayerID(playerid);

        Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
        startActivity(intent);
        finish();


    }

    @Override
    public void onConnectionSuspended(int i) {
        // Attempt to reconnect
        Log.d("gr1d","onConnectionSuspended(): attempting to connect");
        // Reconnects at once; the loading state stays until onConnected or onConnectionFailed
        // changes it.
        mGoogleApiClient.connect();
        //login button as loading
        findViewById(R.id.button_login_and_play).setEnabled(false);
        TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
        btnlogin.setText(R.string.loading_str);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //login button as normal
        findViewById(R.id.button_login_and_play).setEnabled(true);
        TextView btnlogin = (TextView) findViewById(R.id.textViewLogin2);
        btnlogin.setText(R.string.text_login);
        // The connection to Google Play services failed
        Log.d("gr1d","onConnectionFailed(): attempting to resolve");

        // The flag is set before calling the resolver; if the resolver returns false, no
        // resolution flow was started, so the flag is cleared and the next failure may try again.
        if (mResolvingConnectionFailure){
            Log.d("gr1d","onConnectionFailed(): already resolving");
        }else{
            mResolvingConnectionFailure = true;
            if (!BaseGameUtils.resolveConnectionFailure(this,mGoogleApiClient,connectionResult,RC_SIGN_IN,getString(R.string.signin_other_error))) {
                mResolvingConnectionFailure = false;
            }
        }

    }

    private boolean isSignedIn() {
        // True only when the client exists and is connected at this moment.
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }


    public void onclickeulabutton(View v){
        // finish removes this screen from the back stack once the EULA screen opens.
        Intent intent = new Intent(v.getContext(), EulaActivity.class);
        startActivity(intent);
        finish();
    }


}
