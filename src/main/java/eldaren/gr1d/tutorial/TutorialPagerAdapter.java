/*
 * Supplies the tutorial pager with one fragment per string in TEXTS. getItem formats the chosen
 * string with the highlight colour as its format argument. It passes the result to a new
 * PageFragment through its arguments bundle. The fragment renders that text as HTML in the
 * TextView inflated from tutorial_page.
 */
package eldaren.gr1d.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eldaren.gr1d.R;

/**
 * One page per tutorial text; each text is an HTML string taking the highlight color, as in
 * SimpleTutorialActivity.
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TEXTS = {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3,
            R.string.tutorial_4, R.string.tutorial_5, R.string.tutorial_6, R.string.tutorial_7};

    private Context context;

    public TutorialPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The colour is resolved to an int and passed as the format argument that each tutorial
        // string expects.
        final int hlcolor = ContextCompat.getColor(context, R.color.salmon);
        Bundle args = new Bundle();
        // position stays within TEXTS because getCount bounds it. Keeping the text in the
        // arguments means a fragment the FragmentManager recreates still has its text.
        args.putString("text", context.getString(TEXTS[position], hlcolor));
        Fragment page = new PageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }

    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The root of the tutorial_page layout must be a TextView for this cast to hold.
            TextView text = (TextView) inflater.inflate(R.layout.tutorial_page, container, false);
            // Html.fromHtml turns the formatted markup, including the highlight colour, into
            // styled text.
            text.setText(Html.fromHtml(getArguments().getString("text")));
            return text;
        }
    }
}
