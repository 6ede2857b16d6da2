package eldaren.gr1d.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;

import eldaren.gr1d.R;

/**
 * Static player cache keyed by music id, and only MUSIC_MENU can be created. currentMusic is
 * MUSIC_PREVIOUS while nothing plays.
 */
public class MusicManager {

    /**
     * -1 means "nothing playing" for currentMusic, and in start() it is a request to resume
     * previousMusic.
     */
    public static final int MUSIC_PREVIOUS = -1;
    public static final int MUSIC_MENU = 0;

    //tag for Debug msgs purposes
    private static final String TAG = "MusicManager";

    //the map containing all the players
    private static HashMap<Integer, MediaPlayer> players =
            new HashMap<Integer, MediaPlayer>();

    //the current music
    private static int currentMusic = MUSIC_PREVIOUS;

    //the previous music
    private static int previousMusic = MUSIC_PREVIOUS;

    //play pause var
    private static boolean mContinueMusic = false;

    /**
     * When set, the next pause() does nothing except clear the flag, so exactly one pause is
     * ignored.
     */
    public static void setcontinueMusic(boolean continuemusic)
    {
        mContinueMusic = continuemusic;
    }

    /**
     * Does not replace music that is already playing. The force overload is needed for that.
     */
    public static void start(Context context, int music) {
        //check if music is enabled in SHaredPrefs
        SharedPreferences sp = context.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        boolean musicison = sp.getBoolean("musicon", true);

        if (musicison) {
            start(context, music, false);
        }
    }

    public static void start(Context context, int music, boolean force) {

        //check if music is enabled in SHaredPrefs
        SharedPreferences sp = context.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        boolean musicison = sp.getBoolean("musicon", true);

        if (musicison) {

            //unless the music has to be forcefully started, we don't
            //start the music (if there already is a music going)
            if (!force && currentMusic > MUSIC_PREVIOUS) return;

            //if the supplied music is the previous music flag
            //we set the supplied music as the previous music
            if (music == MUSIC_PREVIOUS) {
                Log.d(TAG, "start Using previous music [" + previousMusic + "]");
                music = previousMusic;
            }

            //if the calcualted music is the same as the
            //current one, don't start the music
            if (currentMusic != music) {

                //before we switch to the new music, we have to pause
                //all players
                if (currentMusic != MUSIC_PREVIOUS) {

                    //previous music is now the current music
                    previousMusic = currentMusic;

                    Log.d(TAG, "start Previous music was [" + previousMusic + "]");

                    //pause all players
                    pause();
                }

                //make the supplied music the new current music
                currentMusic = music;
                Log.d(TAG, "start Current music is now [" + currentMusic + "]");


                // A cached player is resumed from where it was paused, not restarted.
                MediaPlayer mp = players.get(music);

                // if the player has already been created and
                // stored inside the hashmap
                if (mp != null) {

                    // if the player is not playing then start it
                    if (!mp.isPlaying()) {
                        mp.start();
                    }

                }

                // if the player hasn't been created yet
                else {
                    //Check and create the requested music
                    if (music == MUSIC_MENU) {
                        mp = MediaPlayer.create(context, R.raw.menu_music);
                        // A null player is cached too. The next lookup then gets null again, so
                        // creation is retried.
                        players.put(music, mp);

                        //check for successful creation of the mediaplayer before
                        //trying to start the player, as the creation of
                        //the MediaPlayer may fail
                        if (mp == null) {
                            Log.e(TAG, "player was not created successfully");
                        } else {
                            try {
                                mp.setLooping(true);
                                mp.start();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    }
                    // if not a supported music log an error
                    else {
                        Log.e(TAG, "unsupported music number - " + music);
                    }
                }
            }
        }
    }

    public static void pause() {

        if (!mContinueMusic) {

            //loop through the HashMap, pausing
            //all the players
            for (int i = 0; i < players.size(); i++) {

                try {

                    // Players are looked up with the loop index as the key, so only keys 0 to
                    // size-1 are reached. This covers MUSIC_MENU.
                    if (players.get(i).isPlaying()) {

                        players.get(i).pause();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    //forcefully release the resources
                    release();
                }
            }

            //previous music is now the current music
            if (currentMusic != MUSIC_PREVIOUS) {
                // previousMusic keeps the last real music so that start(MUSIC_PREVIOUS) can resume
                // it.
                previousMusic = currentMusic;
                Log.d(TAG, "Pause Previous music was [" + previousMusic + "]");

            }

            //no music is now the current music
            currentMusic = MUSIC_PREVIOUS;
            Log.d(TAG, "Pause Current music is now [" + currentMusic + "]");

        } else {
            mContinueMusic = false;
        }
    }

    /**
     * Stops and releases the players reached by index, then resets currentMusic. previousMusic is
     * kept for a later resume.
     */
    public static void release() {

        Log.d(TAG, "Releasing media players");

        //stop the player, dispose the player and remove the
        //player object's reference from the player hashmap

        for (int i = 0; i < players.size(); i++) {
            try {

                if (players.get(i) != null) {

                    if (players.get(i).isPlaying()) {
                        players.get(i).stop();
                    }
                    players.get(i).release();
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        // Clearing the values view removes the entries from the map itself, so the next start()
        // creates new players.
        players.values().clear();

        //previous music is now the current music
        if (currentMusic != MUSIC_PREVIOUS) {
            previousMusic = currentMusic;
            Log.d(TAG, "Release Previous music was [" + previousMusic + "]");
        }

        //no music is now the current music
        currentMusic = MUSIC_PREVIOUS;
        Log.d(TAG, "Release Current music is now [" + currentMusic + "]");

    }
}
