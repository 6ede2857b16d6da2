/*
 * Finds the activity the manifest marks as launcher, loads its class by the resolved name and
 * takes it through create, start and resume with Robolectric's setup(). It then prints the server
 * address from the system property "gr1d.server" and each visible, non-empty text in the
 * activity's view tree. print walks the tree from the decor view depth-first, taking children in
 * order.
 */
package eldaren.gr1d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches the app under Robolectric the way Android does, through the
 * manifest's launcher activity, against the game server stand-in, and prints what its screen shows.
 */
public class Start extends GameTestBase {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName needs the class on the test classpath, and asSubclass throws
        // ClassCastException if the resolved class is not an Activity.
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Started " + name + " against the game server at " + System.getProperty("gr1d.server"));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their text is printed as well; empty text is
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
