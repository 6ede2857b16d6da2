package eldaren.gr1d;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import standin.server.GameServer;

/**
 * Joins the app to its stand-ins as the start does: the game server stand-in on 127.0.0.1, and
 * media info for the R.raw sounds that the host's MediaPlayer plays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @Before
    public void joinStandIns() throws Exception {
        GameServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper, while the app's AsyncTasks work in the background, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
