/*
 * Runs the app under Robolectric and checks that the main activity first shows NewDeviceFragment,
 * visible, in R.id.container. It then clicks the mine tab and checks that MineFragment becomes
 * visible, NewDeviceFragment is hidden and the user nickname is on screen.
 */
package cc.dordenix.chirp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.use.fragment.MineFragment;
import cc.dordenix.chirp.use.fragment.NewDeviceFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheDeviceTabAndSwitchesToMine() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so fragment transactions committed during
        // setup are applied before the container is queried.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof NewDeviceFragment && shown.isVisible());

        main.findViewById(R.id.mine_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only these two fragment types are checked; any other fragment in the manager is ignored.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                assertTrue(f.isVisible());
            } else if (f instanceof NewDeviceFragment) {
                assertFalse(f.isVisible());
            }
        }
        assertTrue(main.findViewById(R.id.user_nickname_tv).isShown());
    }
}
