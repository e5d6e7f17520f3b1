/*
 * Drives the login, settings and account-security screens through the Steps helpers, with World's
 * server answering every request, and checks both the screens and what SpUtil stores. Each test
 * runs between begin() and end(). The login test covers the code button's checks and countdown,
 * the refusal of a wrong code by the screen and by the server, and how App.country switches the
 * field from mail to phone. A stopped server shows the error path. The last test edits the
 * nickname and avatar, sees the main screen follow, then deletes the account.
 */
package cc.dordenix.chirp.use;

import static cc.dordenix.chirp.use.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.use.activity.AccountSecurityActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.use.activity.SettingsActivity;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

/** Logging in by a mail or phone code, and editing or deleting the account, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        begin();
    }

    @After
    public void tearDown() {
        end();
    }

    @Test
    public void logsInByMailCodeOrByPhoneCodeInChina() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Until App.country is set to "zh" further down, the field is labelled for an email
        // address.
        assertEquals("Email", text(login, R.id.text_view1));
        // An empty field is refused on the spot with a toast.
        tap(login, R.id.get_verification_code);
        toast(R.string.please_enter_your_email_address);

        type(login, R.id.phone_number, "ada+chirp@example.com");
        tap(login, R.id.get_verification_code);
        // settle lets the code request complete; one simulated second later the button reads "59s"
        // and stays disabled while it counts down.
        settle();
        World.idle(1000);
        assertEquals("59s", text(login, R.id.get_verification_code));
        assertFalse(login.findViewById(R.id.get_verification_code).isEnabled());
        tap(login, R.id.login_btn);
        toast(R.string.please_enter_the_verification_code);
        type(login, R.id.verification_code, "12345");
        tap(login, R.id.login_btn);
        // "12345" is not the code that was sent, so the screen refuses it.
        toast(R.string.verification_code_error);
        // Sixty more simulated seconds end the countdown and bring back the button's label and its
        // enabled state.
        World.idle(60000);
        assertEquals("Get verification code", text(login, R.id.get_verification_code));
        assertTrue(login.findViewById(R.id.get_verification_code).isEnabled());

        // the server checks the code too: a login without the one it sent is refused
        String refused = Request.post("/kraton/login/loginMail",
                new JSONObject().put("mail", "ada+chirp@example.com").put("code", "12345").toString());
        assertEquals("500", new JSONObject(refused).getString("code"));
        // sentCode reads the code that World's server recorded for this address, so this login
        // uses the real one.
        type(login, R.id.verification_code, World.server.sentCode("ada+chirp@example.com"));
        tap(login, R.id.login_btn);
        settle();
        // The mail login gets userId "1"; the phone login below gets "2", a second user.
        assertEquals("1", SpUtil.getInstance().getString("userId", ""));
        assertFalse(SpUtil.getInstance().getString("token", "").isEmpty());
        assertTrue(login.isFinishing());
        // peek leaves the intent in the queue, so World.next can still take it at the end of this
        // part.
        int flags = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, flags & Intent.FLAG_ACTIVITY_CLEAR_TASK); // the old main screen goes
        World.next(MainActivity.class);

        // With "zh" set before a new LoginActivity is built, the screen asks for a phone number
        // and checks its form: "12345" is refused, and the 11-digit number gets a code.
        App.country = "zh";
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Phone number", text(login, R.id.text_view1));
        type(login, R.id.phone_number, "12345");
        tap(login, R.id.get_verification_code);
        toast(R.string.wrong_phone_number);
        type(login, R.id.phone_number, "13812345678");
        tap(login, R.id.get_verification_code);
        settle();
        type(login, R.id.verification_code, World.server.sentCode("13812345678"));
        tap(login, R.id.login_btn);
        settle();
        assertEquals("2", SpUtil.getInstance().getString("userId", ""));
        World.next(MainActivity.class);
    }

    @Test
    public void aFailedReplyIsToldAndTheCodeCanBeAskedAgain() {
        // The server stops before the screen opens, so the code request fails.
        World.stopServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_number, "ada@example.com");
        tap(login, R.id.get_verification_code);
        settle();
        toast(R.string.service_error_occurred);
        // After the failure the button is enabled again with its first label, so no countdown is
        // left running.
        assertTrue(login.findViewById(R.id.get_verification_code).isEnabled());
        assertEquals("Get verification code", text(login, R.id.get_verification_code));
    }

    @Test
    public void editsNicknameAndAvatarThenDeletesTheAccount() throws Exception {
        World.login("ada@example.com");
        MainActivity main = mine();
        // The server's nickname for this login is User1 until the edit below changes it.
        assertEquals("User1", text(main, R.id.user_nickname_tv));
        SettingsActivity settings = open(main, R.id.settings_icon, SettingsActivity.class);
        AccountSecurityActivity account = open(settings, R.id.account_and_security_layout, AccountSecurityActivity.class);
        // settle lets the account screen load the profile into the edit field.
        settle();
        assertEquals("User1", text(account, R.id.user_nickname_edit));
        // An empty nickname is refused with a toast.
        type(account, R.id.user_nickname_edit, "");
        tap(account, R.id.sure);
        toast(R.string.please_enter_user_nickname);

        // An 8×8 solid red PNG in the cache directory gives an avatar that the main screen can
        // later be checked for by colour. The class's native graphics mode makes compress and
        // getPixel work on real pixels.
        File picture = new File(account.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(account, R.id.user_head_image);
        // Tapping the head image starts an ACTION_GET_CONTENT pick, and the test answers it with
        // RESULT_OK and the file's URI, as a picker would.
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        type(account, R.id.user_nickname_edit, "Ada");
        tap(account, R.id.sure);
        settle();
        toast(R.string.successfully_saved);
        // The main screen, still open under settings, shows the new nickname without being
        // rebuilt.
        assertEquals("Ada", text(main, R.id.user_nickname_tv));
        ImageView head = main.findViewById(R.id.head_portrait);
        // The avatar reaches the ImageView later, so the test polls until its centre pixel is red.
        World.waitFor(() -> centre(head.getDrawable()) == Color.RED);

        // Deleting asks for confirmation first. The positive button confirms, and idle(0) and
        // settle run the request and its reply. After that the token is empty and the login screen
        // opens.
        tap(account, R.id.delete_account);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        World.idle(0);
        settle();
        assertEquals("", SpUtil.getInstance().getString("token", ""));
        World.next(LoginActivity.class);
    }

    /**
     * Returns the middle pixel of a bitmap drawable, for example (4, 4) for an 8×8 bitmap. Any
     * other drawable, or null, gives 0, which never equals Color.RED, so waitFor keeps polling.
     */
    private static int centre(Drawable d) {
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
