package cc.dordenix.chirp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;
import cc.dordenix.stand.server.ChirpServer;

/** The tests' world: the server stand-in on a free port, the main looper, the activities the app starts. */
public final class World {
    /**
     * Static: one server at a time across all tests, cleared by stopServer.
     */
    public static ChirpServer server;

    /** Starts the server stand-in and points Request's setting at it. */
    public static String startServer() throws Exception {
        server = new ChirpServer();
        String base = server.start(0);
        SpUtil.getInstance().setString("server", base);
        return base;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Logs a new user in through the server as LoginViewModel does, and stores token and userId. */
    public static void login(String mail) throws Exception {
        // The mail must be sent first, since sentCode reads the code the server made for this
        // mail. The address is URL-encoded so characters like "+" survive the query string.
        Request.get("/kraton/user/sendMail?mail=" + URLEncoder.encode(mail, "UTF-8") + "&country=en");
        JSONObject data = new JSONObject(Request.post("/kraton/login/loginMail", new JSONObject().put("mail", mail)
                .put("country", "en").put("code", server.sentCode(mail)).toString())).getJSONObject("data");
        SpUtil.getInstance().setString("token", data.getString("token"));
        SpUtil.getInstance().setString("userId", data.getString("id"));
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, unlike waitFor, which leaves
     * the clock where it is.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper and the app's background threads run until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each round, so a condition that never holds fails after about 10 s of
            // real time instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more run for the tasks posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started, checked to be of this class, created as Android would. */
    public static <T extends Activity> T next(Class<T> type) {
        // Consumes the started intent, so each call sees the next one; null when nothing was
        // started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
