/*
 * Builds the home screen once the local data is in sync. For a returning user it draws the stats,
 * and for a new user it deals nine random owned haxs into slots a1–a9 and forces a username
 * prompt. Every username save sends the whole mUserStats object through UpdateUserStats.
 * mChangingUsername, set before each save or on a rejected name, lets onServerError tell a
 * username failure (re-prompt) from any other error (reload via onStart). mOpentutorial makes the
 * next sync open the tutorial instead of the stats. updateTask runs on mhandler every 2500 ms to
 * glitch the username and buttons, and every leaving path removes it first.
 */
package eldaren.gr1d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import eldaren.gr1d.managers.HaxsManager;
import eldaren.gr1d.managers.MusicManager;
import eldaren.gr1d.managers.TextAnimator;
import eldaren.gr1d.managers.UserManager;
import eldaren.gr1d.util.ServerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseGridActivityNoSignInTemplate {

	/**
	 * Recipient put into the EXTRA_EMAIL array of the support mail intent in onclicksupport.
	 */
	private String support_email = "support@mail.example";
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The glitch animation runnable; it is replaced on each sync that draws the stats and stays
	 * unset until the first one.
	 */
	Runnable updateTask;
	
	/**
	 * Local stats JSON set on each sync; the username dialogs write into it and send the whole
	 * object, so a save relies on a sync having run first.
	 */
	private JSONObject mUserStats;
	/**
	 * Set after a new user saves a name; the next onEverythingIsLocalSync clears it and starts the
	 * tutorial instead of drawing stats.
	 */
	private boolean mOpentutorial = false;
	/**
	 * True while a username save is pending or after a rejected entry; onServerError re-prompts
	 * when it is set and reloads otherwise, and onUserStatsUpdated clears it.
	 */
	private boolean mChangingUsername = false;
	/**
	 * False during the new-user flow, so the retry dialog from onServerError hides Cancel and
	 * cannot be dismissed; set true again once a returning user's stats are shown.
	 */
	private boolean mCanCancelSetUsername = true;
	/**
	 * Created on the thread that builds the activity, so updateTask runs on the UI thread and may
	 * touch views.
	 */
	final Handler mhandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home_loaded);
		
		// Connects only when not already connected, so recreating the activity does not start a
		// second connect.
		if(getApiClient().isConnected() == false){
			getApiClient().connect();
		}
		mOpentutorial = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending glitch run so it does not fire against a destroyed activity.
		mhandler.removeCallbacks(updateTask);
	}
	
	/**
	 * Exit app dialog on back pressed
	 */
	@Override
	public void onBackPressed() {
		//Show dialog
        new AlertDialog.Builder(this)
        .setMessage(R.string.text_exit_app)
        .setCancelable(false)
        .setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	//go back
            	mhandler.removeCallbacks(updateTask);
            	// Leaving the app releases the menu music; in-app navigation calls
            	// setcontinueMusic(true) instead.
            	MusicManager.release();
            	finish();
            }
        })
        .setNegativeButton(R.string.no_text, null)
        .show();
	}

	/**
	 * With mChangingUsername set, shows an error toast and re-opens the username dialog; otherwise
	 * just reloads through onStart.
	 */
	@Override
	protected void onServerError(){
		
		//Setting username?
		if(mChangingUsername){
			Toast.makeText(this, R.string.username_exists_txt, Toast.LENGTH_SHORT).show();
			
			//Alert dialog with user input
			LayoutInflater li = LayoutInflater.from(this);
			final View promptView = li.inflate(R.layout.set_username_dialog, null);
			final AlertDialog alertD = new AlertDialog.Builder(this).create();
			
	    	 //dialog data
	    	 final EditText userInput = (EditText) promptView.findViewById(R.id.editableTextboxUsername);
	    	 final FrameLayout buttonSave = (FrameLayout) promptView.findViewById(R.id.buttonSaveUsername);
	    	 final FrameLayout buttonCancel = (FrameLayout) promptView.findViewById(R.id.buttonCancelUsername);
	    	 
	    	 // In the new-user flow the retry dialog has no Cancel, and Save takes weight 3 to
	    	 // fill the row alone.
	    	 if(mCanCancelSetUsername == false){
	    		 
	    		//remove cancel button
	    	 	buttonCancel.setVisibility(View.GONE);
	    		
	    		//make save button stretch!
	    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f );
	    		buttonSave.setLayoutParams(lp);	
	    	}
	    	
	    	 buttonSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertD.dismiss();
					String newname = userInput.getText().toString();
					//set new user name
					if(newname.equals("") == false && newname.length() > 0){
						
						//save username
						try {
							mUserStats.put("Username", newname);
							// Clearing NewUser makes the next sync treat the account as existing
							// and draw the stats instead of prompting again.
							mUserStats.put("NewUser", 0);
						
							//flag username is changed
							mChangingUsername = true;
												
							//Save new user name
							new UpdateUserStats(mUserStats).execute(
			    					new ServerUtils());
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(HomeActivity.this, getString(R.string.textErrorUserDataUpdated), Toast.LENGTH_LONG).show();
							mChangingUsername = false;
							// With the flag cleared, this call takes the reload branch and runs
							// onStart instead of prompting again.
							onServerError();
						}
					}
					else{
						//error: user name not ok
						mChangingUsername = true;
						// Keeping the flag set makes this call show the error toast and the dialog
						// again, looping until a non-empty name is given.
						onServerError();
					}
				}
			});
	    	 
	    	 buttonCancel.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					alertD.dismiss();
					
					//reload
					mChangingUsername = false;
					// Cancel clears the flag, so onServerError just reloads through onStart.
					onServerError();
				}
			});
			
	    	 // Back and outside taps can close the dialog only when cancelling is allowed.
	    	 if(mCanCancelSetUsername){
	    		alertD.setCancelable(true);
	    	 }
	    	 else{
	    		alertD.setCancelable(false);
	    	 }
	    	 alertD.setView(promptView);
	    	 alertD.show();
			
		}
		else{
			//normal load
			onStart();
		}
	}
	
	/**
	 * A successful save ends the username flow and reloads, which leads to a fresh sync with the
	 * new name.
	 */
	@Override
	protected void onUserStatsUpdated(){

		mChangingUsername = false;
		onStart();
	}
	
	/**
	 * A null list skips the local hax update, but the new-logs check still runs with the local
	 * user ID.
	 */
	@Override
	public void onUserHaxsRetrieved(JSONArray haxslist){

		//update local user stats
		if(haxslist != null)
		{
			//Update local data		
			UserManager.getInstance().updateLocalUserHaxs(this, haxslist);
		}
		
		//check if new logs
		new CheckNewLogs(UserManager.getInstance().getLocalUserID(this)).execute(
   					new ServerUtils());
	}
	
	@Override
	public void onEverythingIsLocalSync(){
			
		// The base sync runs first; the local stats and haxs are read only after it.
		super.onEverythingIsLocalSync();
		
		//update all data
		JSONObject userstats;
		userstats = UserManager.getInstance().getUserstatsFromLocal(this);
		mUserStats = userstats;
		
		// Tutorial branch: consumes the flag and leaves the stats undrawn, since the screen is
		// replaced.
		if(mOpentutorial){
			
			mOpentutorial = false;
			MusicManager.setcontinueMusic(true);
			Intent intent = new Intent(this, SimpleTutorialActivity.class);
		    startActivity(intent);
		}
		else {
			try {
				
				//ok stats
				if(userstats != null && 
					"".equals(userstats.getString("UserID")) == false){
							
					// NewUser above zero selects the first-run flow; zero or less draws the home
					// screen.
					int newuser = userstats.getInt("NewUser");
					
					//new user?
					if(newuser > 0){
						
						mCanCancelSetUsername = false;
						
						//Add free hax
						ArrayList<Integer> hu = new ArrayList<Integer>();
						// Each entry adds Amount copies of its HaxID and skips ID_HAX_NONE;
						// entries {HaxID 3, Amount 2} and {HaxID 5, Amount 1} give [3, 3, 5].
						JSONArray jsonhu = UserManager.getInstance().getUserHaxsFromLocal(this);
						//Get haxs
						for(int i=0; i< jsonhu.length(); i++){
							JSONObject jo = jsonhu.getJSONObject(i);
							for(int j=0; j< jo.getInt("Amount"); j++){
								if(jo.getInt("HaxID") != HaxsManager.getInstance().ID_HAX_NONE){
										hu.add(jo.getInt("HaxID"));	
								}
							}
						}
						
						//randomize
						long seed = System.nanoTime();
						// Seeded from nanoTime, so each new user gets a different order.
						Collections.shuffle(hu, new Random(seed));
						
						//save random 9
						mUserStats.put("a1", hu.get(0));
						// The first nine shuffled IDs fill slots a1–a9, so this needs at least
						// nine non-none haxs; the slots reach the server only with the username
						// save.
						mUserStats.put("a2", hu.get(1));
						mUserStats.put("a3", hu.get(2));
						mUserStats.put("a4", hu.get(3));
						mUserStats.put("a5", hu.get(4));
						mUserStats.put("a6", hu.get(5));
						mUserStats.put("a7", hu.get(6));
						mUserStats.put("a8", hu.get(7));
						mUserStats.put("a9", hu.get(8));
						
						//set flag
						mChangingUsername = true;
						
						//Alert dialog with user input
						LayoutInflater li = LayoutInflater.from(this);
						final View promptView = li.inflate(R.layout.set_username_dialog, null);
						// Same dialog as in onServerError, built here without a Cancel button
						// because naming is required.
						final AlertDialog alertD = new AlertDialog.Builder(this).create();
						
				    	 //dialog data
				    	 final EditText userInput = (EditText) promptView.findViewById(R.id.editableTextboxUsername);
				    	 final FrameLayout buttonSave = (FrameLayout) promptView.findViewById(R.id.buttonSaveUsername);
				    	 final FrameLayout buttonCancel = (FrameLayout) promptView.findViewById(R.id.buttonCancelUsername);
				    	
				    	//remove cancel button
				    	buttonCancel.setVisibility(View.GONE);
				    		
				    	//make save button stretch!
				    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f );
				    	buttonSave.setLayoutParams(lp);	
				    	
				    	 buttonSave.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								alertD.dismiss();
								String newname = userInput.getText().toString();
								//set new user name
								if(newname.equals("") == false && newname.length() > 0){
									
									//save username
									try {
										// The name, the cleared NewUser flag and the nine slots go
										// to the server together in one UpdateUserStats call.
										mUserStats.put("Username", newname);
										mUserStats.put("NewUser", 0);
									
										//flag username is changed
										mChangingUsername = true;
															
										//Save new user name
										new UpdateUserStats(mUserStats).execute(
						    					new ServerUtils());
										
										//open tutorial
										mOpentutorial = true;
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(HomeActivity.this, getString(R.string.textErrorUserDataUpdated), Toast.LENGTH_LONG).show();
										mChangingUsername = false;
										onServerError();
									}
								}
								else{
									//error: user name not ok
									mChangingUsername = true;
									// On an empty name, onServerError re-prompts without Cancel;
									// once a name is saved and the reload syncs, the tutorial
									// opens.
									mOpentutorial = true;
									onServerError();
								}
							}
						});
				    	
				    	// Back cannot dismiss the dialog, so a new user cannot skip naming.
				    	alertD.setCancelable(false);
				    	alertD.setView(promptView);
				    	alertD.show();
					}
					else{
						
						// Returning user: later username retries from onServerError may be
						// cancelled.
						mCanCancelSetUsername = true;
						
						//Unhide home screen
						findViewById(R.id.homehider).setVisibility(View.GONE);
						
						//set logs
						if(mNewLogs){
						 	((TextView) findViewById(R.id.buttonLogs)).setText(R.string.logsnew_txt);
						}
						else{
							((TextView) findViewById(R.id.buttonLogs)).setText(R.string.logs_txt);
						}
						
						//Set refresh
						mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
					    mSwipeRefreshLayout.setColorSchemeResources(R.color.salmon, R.color.darkest_grey);
					    // Pull-to-refresh shows the spinner for 1000 ms, then reloads through
					    // onStart.
					    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					        @Override
					        public void onRefresh() {
					            mSwipeRefreshLayout.setRefreshing(true);
					            // A separate Handler, so the removeCallbacks calls on mhandler
					            // never cancel a pending refresh.
					            new Handler().postDelayed(new Runnable() {
					                @Override public void run() {
					                    mSwipeRefreshLayout.setRefreshing(false);
					                    onStart();
					                }
					            }, 1000);      
					        }
					    });
					    
						//Set stats
						String username = userstats.getString("Username");
						// The first character gets one colour and the rest another; for "neo", "n"
						// and "eo" are coloured separately, so a username of at least one
						// character is assumed.
						Spanned formatedusername = Html.fromHtml("<font color='#FF6651'>" + username.substring(0, 1) + "</font>"
							+ "<font color='#f0f0f0'>" + username.substring(1) + "</font>");
						
						((TextView) findViewById(R.id.textUsername)).setText(formatedusername);			
						((TextView) findViewById(R.id.textId)).setText("ID:" + userstats.getString("UserID"));
						((TextView) findViewById(R.id.textMoney)).setText(userstats.getString("Coins"));
						((TextView) findViewById(R.id.textPixels)).setText(userstats.getString("SpecialCoins"));
						((TextView) findViewById(R.id.leveltextview)).setText(userstats.getString("Level"));
						
						//set vip 
						int isVip = userstats.getInt("isVip");
						// Holds the turbomode preference that onclickvipbutton toggles.
						SharedPreferences sp = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
						// Only VIP accounts show the icon, and its drawable follows the saved
						// turbomode.
						if(isVip > 0){
							//VIP
							findViewById(R.id.iconVip).setVisibility(View.VISIBLE);
							//Turbo on?
							if(sp.getBoolean("turbomode", false)){
								findViewById(R.id.iconVip).setBackgroundResource(R.drawable.vip_turbo_on);
							}
							else{
								findViewById(R.id.iconVip).setBackgroundResource(R.drawable.vip_turbo_off);
							}
						}
						else{
							// For a non-VIP account, turbomode is forced back to false on every
							// sync.
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("turbomode", false);
							editor.commit();
						}
						
						//animated
						TextAnimator.getInstance().setTextBase(username);
						
						// This task re-posts itself every 2500 ms until removeCallbacks is called.
						// Every navigation handler and the exit dialog remove it before leaving, as
						// does onDestroy; each sync removes the one of the sync before.
						mhandler.removeCallbacks(updateTask);
						// The old task was removed just above, so only one glitch loop runs at a
						// time.
						updateTask = new Runnable() {
							
							@Override
							public void run() {
								//Set glitched user
								String glitched = TextAnimator.getInstance().glitchText();
								// Same two-colour split as the static username, applied to the
								// glitched text.
								Spanned formatedusername = Html.fromHtml("<font color='#FF6651'>" + glitched.substring(0, 1) + "</font>"
										+ "<font color='#f0f0f0'>" + glitched.substring(1) + "</font>");
								
									((TextView) findViewById(R.id.textUsername)).setText(formatedusername);
								//set glitched home buttons
								TextAnimator.getInstance().glitchorNotToGlitchHomeButtons(findViewById(R.id.buttonAttack), 1);
								// Each button gets its own index, so TextAnimator can treat the
								// four buttons separately.
								TextAnimator.getInstance().glitchorNotToGlitchHomeButtons(findViewById(R.id.buttonGrid), 2);
								TextAnimator.getInstance().glitchorNotToGlitchHomeButtons(findViewById(R.id.buttonStore), 3);
								TextAnimator.getInstance().glitchorNotToGlitchHomeButtons(findViewById(R.id.buttonLogs), 4);
								// Re-posting itself keeps the loop running until removeCallbacks
								// stops it.
								mhandler.postDelayed(this, 2500);
							}
						};
						// The first glitch comes 2500 ms after the stats are drawn.
						mhandler.postDelayed(updateTask, 2500); 
					}
				}

			} catch (JSONException e) {
				// A missing or mistyped key ends the fill at that point; the exception is only
				// logged.
				e.printStackTrace();
			}
		}
	}
	
	public void onclicktutorial(View v){
		 // Opens the tutorial without finishing this activity, so Back returns here; Attack and
		 // Logs behave the same way.
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), SimpleTutorialActivity.class);
         startActivity(intent);
	}
	
	/**
	 * Drawer rename for an existing user: NewUser is left untouched, and Cancel only closes the
	 * dialog.
	 */
	public void onclickeditusername(View v){
		//Alert dialog with user input
		LayoutInflater li = LayoutInflater.from(this);
		final View promptView = li.inflate(R.layout.set_username_dialog, null);
		final AlertDialog alertD = new AlertDialog.Builder(this).create();
		
    	 //dialog data
    	 final EditText userInput = (EditText) promptView.findViewById(R.id.editableTextboxUsername);
    	 final FrameLayout buttonSave = (FrameLayout) promptView.findViewById(R.id.buttonSaveUsername);
    	 final FrameLayout buttonCancel = (FrameLayout) promptView.findViewById(R.id.buttonCancelUsername);
    	 
    	 buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertD.dismiss();
				String newname = userInput.getText().toString();
				//set new user name
				if(newname.equals("") == false && newname.length() > 0){
					
					//save username
					try {
						// Only Username changes; the rest of mUserStats is sent back unchanged.
						mUserStats.put("Username", newname);
					
						//Save new user name
						new UpdateUserStats(mUserStats).execute(
		    					new ServerUtils());
						
						//flag username is changed
						mChangingUsername = true;
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(HomeActivity.this, getString(R.string.textErrorUserDataUpdated), Toast.LENGTH_LONG).show();
						// Unlike the other dialogs, a JSON failure here only shows a toast and
						// never re-opens the dialog.
						mChangingUsername = false;
					}
				}
				else{
					//error: user name not ok
					mChangingUsername = true;
					// An empty name re-opens the dialog through onServerError; Cancel is shown
					// there only if mCanCancelSetUsername is true.
					onServerError();
				}
			}
		});
    	 
    	buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertD.dismiss();

				mChangingUsername = false;
			}
		});
		
    	 // Only the two buttons close the dialog.
    	 alertD.setCancelable(false);
    	 alertD.setView(promptView);
    	 alertD.show();
		
		//close drawer
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerlayout);
		// The drawer closes right after the dialog opens, so it is hidden behind it.
		drawer.closeDrawer(Gravity.LEFT);
	}
	
	public void onclickachievements(View v){
		Toast.makeText(this, R.string.comingsoon_str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Leaderboard, Grid and Store finish this activity after starting the next one, so Back does
	 * not return here.
	 */
	public void onclickleaderboard(View v){
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), RankingActivity.class);
         startActivity(intent);
         finish();
	}
	
	public void onclickmusiconoff(View v){
		
		//get new state
		boolean newstat = true;
		SharedPreferences sp = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
		// Flips the stored state; a missing key reads as on, so the first tap turns music off.
		if(sp.getBoolean("musicon", true)){
			newstat = false;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("musicon", newstat);
		editor.commit();
		
		String onoff;
		//music on?
		if(newstat == true){
			onoff = getString(R.string.text_music_ON);
			//Start music
			MusicManager.start(this, MusicManager.MUSIC_MENU);
		}	
		else{
			onoff =  getString(R.string.text_music_OFF);
				
			//Stop music
			MusicManager.release();
		}
		
		//set music text
    	((TextView) findViewById(R.id.text_musiconoff)).setText(onoff);
    	// The drawer label and a toast both show the new state.
    	Toast.makeText(this, onoff, Toast.LENGTH_SHORT).show();
	}
	
	public void onclicksupport(View v){
		 mhandler.removeCallbacks(updateTask);
		
		//close drawer
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerlayout);
		drawer.closeDrawer(Gravity.LEFT);
		
		//Send mail
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {support_email});
		//email subject content
		String userid = ((TextView) findViewById(R.id.textId)).getText().toString();
					
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Support@GR1D] " + userid + " >subject_here<");
		// Lets the user pick a mail app from a chooser with an empty title.
		startActivity(Intent.createChooser(emailIntent, ""));
		
	}
	
	public void onclicklogout(View v){
		
		//show first time screen again
		SharedPreferences sp = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Setting firsttime again makes the app show its first-run screen after the next login.
		editor.putBoolean("firsttime", true);
		editor.commit();
		
		//Stop background stuff
		mhandler.removeCallbacks(updateTask); 
		
		//sign out
		signOut();
		
		//open login
		Intent intent = new Intent(v.getContext(), MainActivity.class);
        startActivity(intent);
        finish();
	}
	
	public void onclickoptions(View v){
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerlayout);
		
		//get music state
		String textonoff;
		// The drawer label is refreshed from the saved music state each time the drawer opens; a
		// missing key counts as on.
		boolean onoff = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE).getBoolean("musicon", true);
		if(onoff == true){
			textonoff = getString(R.string.text_music_ON);
		}
		else{
			textonoff =  getString(R.string.text_music_OFF);
		}
		
		//set music text
    	((TextView) findViewById(R.id.text_musiconoff)).setText(textonoff);
		
		drawer.openDrawer(Gravity.LEFT);
	}
	
	public void onclickvipbutton(View v){
		
		SharedPreferences sp = getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
		// The old value picks the feedback: true means turbo is now off, so the toast shows normal
		// speed with the off icon.
		boolean turbomode = sp.getBoolean("turbomode", false);
		//save
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("turbomode", !turbomode);
		editor.commit();
		
		String turbonoff;
		//is on
		if(turbomode){
			turbonoff = getString(R.string.normalspeed_txt);
			findViewById(R.id.iconVip).setBackgroundResource(R.drawable.vip_turbo_off);
		}
		else{
			turbonoff = getString(R.string.fastspeed_txt);
			findViewById(R.id.iconVip).setBackgroundResource(R.drawable.vip_turbo_on);
		}
		// The toast joins the turbo label with the new speed text.
		Toast.makeText(this, getString(R.string.turbospeed_txt) + turbonoff, Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Attack button
	 * @param v
	 */
	public void onclickattackbutton(View v){
		 // The glitch loop stops before leaving; this activity stays on the stack, so Back returns
		 // here.
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), AttackActivity.class);
         startActivity(intent);
	}
	
	/**
	 * Grid Button
	 * @param v
	 */
	public void onclickgridbutton(View v){
		 // The grid screen replaces this one.
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), GridActivity.class);
         startActivity(intent);
         finish();
	}
	
	/**
	 * Store button
	 * @param v
	 */
	public void onclickstorebutton(View v){
		 // The store screen replaces this one.
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), StoreActivity.class);
         startActivity(intent);
         finish();
	}
	
	/**
	 * Logs button
	 * @param v
	 */
	public void onclicklogsbutton(View v){
		 // Logs opens over this activity, which stays on the stack.
		 mhandler.removeCallbacks(updateTask);
         MusicManager.setcontinueMusic(true);
         Intent intent = new Intent(v.getContext(), LogsActivity.class);
         startActivity(intent);
	}
}
