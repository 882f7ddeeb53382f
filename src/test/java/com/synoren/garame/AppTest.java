package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.PicassoProvider;
import com.synoren.garame.Config.Class_session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the stand-in server (stubs/, on 127.0.0.1:8765), and waiting for the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = "http://127.0.0.1:8765";

    @Before
    public void reset() throws Exception {
        call("/stub/reset");
        Robolectric.setupContentProvider(PicassoProvider.class); // the host creates it from the manifest
    }

    /** A form-encoded POST to the stand-in, as the app's web service does: its JSON answer. */
    static JSONObject call(String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Runs the main looper, and lets the clock and the network go on, until the screen shows it. */
    static void waitFor(Callable<Boolean> shown) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!shown.call()) {
            if (System.currentTimeMillis() > deadline) fail("the screen did not show it in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The session that a login leaves, for a screen behind the login page. */
    static void loggedIn(String user, String password) throws Exception {
        JSONObject data = call("/login.html", "user_garame", user, "pwd_garame", password).getJSONObject("data");
        new Class_session(RuntimeEnvironment.getApplication()).setUserInfo(data.toString());
    }

    /** Another player, a socket.io client of the test's own, seated at a table: the last of its events. */
    static class Seat {
        Socket socket;
        Map<String, Object> last = new ConcurrentHashMap<>();
        AtomicInteger throwsSeen = new AtomicInteger();
    }

    static Seat sit(String user, String idtable) throws Exception {
        JSONObject u = call("/login.html", "user_garame", user, "pwd_garame", user + "123").getJSONObject("data");
        Seat seat = new Seat();
        IO.Options own = new IO.Options();
        own.forceNew = true; // not the app's connection, which IO.socket would hand out again
        Socket socket = seat.socket = IO.socket(SERVER + "/", own).connect();
        for (String event : new String[] {"gameover", "sendMessage", "newQualified"}) {
            socket.on(event, args -> seat.last.put(event, args[0]));
        }
        socket.on("throwCard", args -> seat.throwsSeen.incrementAndGet());
        socket.emit("playerconnect", new JSONObject().put("idtable", idtable).put("packid", "nopackid"));
        socket.emit("playerjointable", new JSONObject().put("idtable", idtable).put("user_id", u.getInt("user_id"))
                .put("pseudo", user).put("user_image", u.getString("user_avatar")));
        return seat;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that an activity started last, once it has started it. */
    static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        return start(started(from, screen), screen);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message of the next dialog that shows; it is closed once read. */
    static String dialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.dismiss();
        return shadowOf(shown).getMessage().toString();
    }
}
