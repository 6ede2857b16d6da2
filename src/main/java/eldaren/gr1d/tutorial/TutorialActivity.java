/*
 * Runs a swipeable tutorial screen in which TutorialPagerAdapter supplies the pages to a ViewPager
 * and a LinePageIndicator is bound to that same pager. A Next button moves one page forward, and a
 * Home button closes the screen. MusicManager starts the menu music when the activity starts or
 * resumes and pauses it when the activity pauses. Both the back and Home exits set the
 * continue-music flag before finishing.
 */
package eldaren.gr1d.tutorial;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import eldaren.gr1d.R;
import eldaren.gr1d.managers.MusicManager;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Both fields are assigned in onCreate, so the click handlers rely on onCreate having already
     * run.
     */
    TutorialPagerAdapter pagerAdapter;
    ViewPager pager;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Flags the music to continue before closing, the same as onClickHome does.
        MusicManager.setcontinueMusic(true);
        finish();
    }

    public void onClickButtonNext(View view) {
        // For example, if the current index is 1 of three pages, the pager moves to index 2.
        int nextItemIndex = pager.getCurrentItem() + 1;
        pager.setCurrentItem(nextItemIndex);
    }

    public void onClickHome(View view) {
        MusicManager.setcontinueMusic(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pagerAdapter = new TutorialPagerAdapter(this, getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        LinePageIndicator linePageIndicator = (LinePageIndicator) findViewById(R.id.line_page_indicator);
        linePageIndicator.setViewPager(pager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses on every onPause, and the matching onResume call starts the menu music again.
        MusicManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onStart, so a fresh launch calls start twice; the second finds
        // the music playing and does nothing.
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }
}
