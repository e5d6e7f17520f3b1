/*
 * Checks how the app reacts to a system locale change: a broadcast of ACTION_LOCALE_CHANGED sets
 * App.country from the new default locale. When MainActivity is running, the change also clears
 * the stored token and opens LoginActivity. When LoginActivity is in front, the token stays and
 * nothing starts. The default LocaleList is saved when the test object is built and put back after
 * each test.
 */
package cc.dordenix.chirp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.LocaleList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.util.SpUtil;

@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {
    private final LocaleList before = LocaleList.getDefault();

    @After
    public void restoreLocale() {
        LocaleList.setDefault(before);
    }

    /**
     * Stores token "t1" first so that a test can tell whether the change cleared it; idle(0) then
     * runs the receiver's queued work before the test asserts.
     */
    private void changeLocaleTo(Locale locale) {
        SpUtil.getInstance().setString("token", "t1");
        LocaleList.setDefault(new LocaleList(locale));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        World.idle(0);
    }

    @Test
    public void aLocaleChangeRecomputesTheLanguageLogsOutAndOpensLogin() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops whatever MainActivity started during setup, so the next started activity can only
        // come from the locale change.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        changeLocaleTo(Locale.GERMAN);
        // "de" is the language code of Locale.GERMAN, as "fr" is of Locale.FRENCH in the next
        // test.
        assertEquals("de", App.country);
        assertEquals("", SpUtil.getInstance().getString("token", ""));
        World.next(LoginActivity.class);
    }

    @Test
    public void withLoginInFrontItOnlyRecomputesTheLanguage() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        changeLocaleTo(Locale.FRENCH);
        assertEquals("fr", App.country);
        assertEquals("t1", SpUtil.getInstance().getString("token", ""));
        // null means the locale change started no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
