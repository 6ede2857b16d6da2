/*
 * Shows a static tutorial page of seven text blocks while menu music plays. On each start every
 * block's string resource is formatted with the highlight color and rendered as HTML, so markup in
 * the resources can colour parts of the text. Both the home button and the back key set
 * MusicManager's continue flag and finish the activity.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import eldaren.gr1d.managers.MusicManager;

public class SimpleTutorialActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_tutorial);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Text is rebuilt here rather than in onCreate, so it is refreshed each time the activity
        // becomes visible.
        MusicManager.start(this, MusicManager.MUSIC_MENU);

        // Resolved as a packed ARGB int and passed as the single format argument of all seven
        // strings.
        final int hlcolor = ContextCompat.getColor(this, R.color.salmon);

        String str1 = getString(R.string.tutorial_1, hlcolor);
        TextView tst1 = (TextView) findViewById(R.id.tutorialstring1);
        // fromHtml turns the resource's markup into styled text; the other six blocks repeat the
        // same pattern with their own string and view.
        tst1.setText(Html.fromHtml(str1));

        String str2 = getString(R.string.tutorial_2, hlcolor);
        TextView tst2 = (TextView) findViewById(R.id.tutorialstring2);
        tst2.setText(Html.fromHtml(str2));

        String str3 = getString(R.string.tutorial_3, hlcolor);
        TextView tst3 = (TextView) findViewById(R.id.tutorialstring3);
        tst3.setText(Html.fromHtml(str3));

        String str4 = getString(R.string.tutorial_4, hlcolor);
        TextView tst4 = (TextView) findViewById(R.id.tutorialstring4);
        tst4.setText(Html.fromHtml(str4));

        String str5 = getString(R.string.tutorial_5, hlcolor);
        TextView tst5 = (TextView) findViewById(R.id.tutorialstring5);
        tst5.setText(Html.fromHtml(str5));

        String str6 = getString(R.string.tutorial_6, hlcolor);
        TextView tst6 = (TextView) findViewById(R.id.tutorialstring6);
        tst6.setText(Html.fromHtml(str6));

        String str7 = getString(R.string.tutorial_7, hlcolor);
        TextView tst7 = (TextView) findViewById(R.id.tutorialstring7);
        tst7.setText(Html.fromHtml(str7));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MusicManager.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }

    public void onClickHome(View v)
    {
        // Flags MusicManager before finishing so the next screen is entered with the flag already
        // set.
        MusicManager.setcontinueMusic(true);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        MusicManager.setcontinueMusic(true);
        finish();
    }
}
