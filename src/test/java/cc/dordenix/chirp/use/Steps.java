package cc.dordenix.chirp.use;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.util.SpUtil;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** What a person does on the account screens: type, tap, read; settle() waits until the app's Rx work is done. */
final class Steps {
    /**
     * Counts Rx tasks that are scheduled but not yet finished.
     */
    private static final AtomicInteger rxWork = new AtomicInteger();

    /** Before each test: the server stand-in, nobody logged in, the app's Rx work counted. */
    static void begin() throws Exception {
        rxWork.set(0);
        // Every Rx task passes through this handler, which counts it up when it is scheduled and
        // down when it ends, even if it throws.
        RxJavaPlugins.setScheduleHandler(run -> {
            rxWork.incrementAndGet();
            return () -> {
                try {
                    run.run();
                } finally {
                    rxWork.decrementAndGet();
                }
            };
        });
        SpUtil.getInstance().remove("token");
        SpUtil.getInstance().remove("userId");
        World.startServer();
    }

    static void end() {
        // Removes the counting handler so later tests run plain Rx.
        RxJavaPlugins.reset();
        World.stopServer();
    }

    static void settle() {
        // Returns once no counted task is waiting or running.
        World.waitFor(() -> rxWork.get() == 0);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap, later than FastClick's 500 ms after the one before */
    static void tap(Activity a, int id) {
        World.idle(600);
        a.findViewById(id).performClick();
        // Runs what the click posted, such as a started activity or a dialog.
        World.idle(0);
    }

    static void tapItem(ListView list, int position) {
        // No item view is passed, and the position also serves as the row id.
        list.performItemClick(null, position, position);
        World.idle(100);
    }

    static void toast(int resId) {
        assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        tap(from, id);
        return World.next(type);
    }

    /** The app as it starts, on its Mine tab */
    static MainActivity mine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every activity started during setup, so World.next and later checks see only what
        // the test opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first run's privacy dialog is another job
        }
        tap(main, R.id.mine_layout);
        settle();
        return main;
    }
}
