/*
 * Pages through TutorialActivity with its next button under Robolectric. It checks that the
 * ViewPager and the LinePageIndicator move together and that the first page shows the formatted
 * tutorial text. It also checks that leaving by home or by back keeps the music playing after the
 * activity pauses, reading the MediaPlayer created during the test through ShadowMediaPlayer's
 * create listener.
 */
package eldaren.gr1d.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import eldaren.gr1d.R;
import eldaren.gr1d.managers.MusicManager;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void pagesThroughTheTutorialAndLeavesWithTheMusicOn() {
        // Gives every data source a length of 1000 ms and no preparation delay, since
        // ShadowMediaPlayer throws on a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] music = new MediaPlayer[1];
        // Keeps the last player created; the second activity below would overwrite it if it made a
        // new one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
        // MusicManager's state is static and outlives other tests.
        MusicManager.release();
        MusicManager.setcontinueMusic(false);

        ActivityController<TutorialActivity> screen = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = screen.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        LinePageIndicator indicator = activity.findViewById(R.id.line_page_indicator);
        View shown = null;
        // A ViewPager's child order need not follow page order, so the page on screen is the child
        // whose left edge equals the pager's scroll; if none matches, shown stays null and the
        // text check throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        }
        // tutorial_1 is a format string that takes the salmon colour and is parsed as HTML; only
        // the plain text is compared.
        assertEquals(Html.fromHtml(activity.getString(R.string.tutorial_1,
                ContextCompat.getColor(activity, R.color.salmon))).toString(), ((TextView) shown).getText().toString());

        activity.onClickButtonNext(null);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.currentPage);
        // Five taps reach the last page; the sixth changes nothing.
        for (int i = 0; i < 6; i++) {
            activity.onClickButtonNext(null);
        }
        // There are seven pages, 0 to 6, so the last tap leaves both the pager and the indicator
        // at 6.
        assertEquals(6, pager.getCurrentItem());
        assertEquals(6, indicator.currentPage);

        activity.onClickHome(null);
        assertTrue(activity.isFinishing());
        // The music is checked after pause, so the test covers what the pause step does to it, not
        // only the click.
        screen.pause();
        assertTrue(music[0].isPlaying());

        screen = Robolectric.buildActivity(TutorialActivity.class).setup();
        // Repeats the check for leaving with the back button.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause();
        assertTrue(music[0].isPlaying());
    }
}
