package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start job; the README's start command runs it and reads what it prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /** Opens the launcher activity, then each activity it hands on to, until one stays open. */
    static Activity launch() {
        // The launcher intent comes from the package manager, so the manifest's declared launcher
        // is what gets tested; it is expected to resolve to MainActivity.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        show(activity);
        // An activity that finishes itself has handed on to another; the loop stops at the first
        // one that stays open, which may be holding an error dialog.
        while (activity.isFinishing()) {
            Activity from = activity;
            // The next activity may be started only after a network answer, so the loop polls
            // instead of reading the started intent right away.
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(from).getNextStartedActivity();
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            Activity shown = activity;
            // A new activity is settled once it finishes, shows a dialog, or is one of the two
            // screens that stay open without a network answer; otherwise the loop would read it
            // too early.
            waitFor(() -> shown.isFinishing() || ShadowDialog.getLatestDialog() != null || shown instanceof MainActivity || shown instanceof LoginActivity);
            show(activity);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Prints one line per screen: the activity's simple name, then each visible non-empty text.
     * The latest dialog's text follows only while that dialog is still showing.
     */
    static void show(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append(" || dialog:");
            collect(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view also hides all of its children, so the recursion stops here and their text
        // is skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void savedUserReachesMainWithTheServices() {
        saveCredentials("demo", "demo123");
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        // Six is the number of services expected from the stub panel data for a saved user.
        assertEquals(6, ((Spinner) main.findViewById(R.id.spnServices)).getAdapter().getCount());
    }

    @Test
    public void withoutCredentialsTheLoginOpens() {
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void expiredUserIsToldThenSentToLogin() {
        saveCredentials("expired", "expired123");
        Activity splash = launch();
        assertEquals("Your account has expired!", dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric hands back the started activities newest first.
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("http://panel.example/shop", nextStarted(splash).getDataString());
    }

    @Test
    public void unreachablePanelOffersRetry() {
        // With the panel stopped, the proxy port still points at it, so every request from the app
        // fails to connect.
        panel.stop();
        Activity splash = launch();
        assertEquals("Unable to connect to the server", dialogMessage());
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Choosing the negative button is expected to close the splash rather than retry.
        waitFor(splash::isFinishing);
    }

    @Test
    public void unreadableAnswerIsAnError() throws Exception {
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", exchange -> {
            // The declared length of 4 matches the four bytes written, so the reply is a complete
            // HTTP 200 whose body is not the JSON the app expects.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        garbage.start();
        // Changing the proxy port sends every app request to this server instead of the panel; the
        // @After method stops only the panel, so this server is stopped in the finally block.
        System.setProperty("http.proxyPort", String.valueOf(garbage.getAddress().getPort()));
        try {
            launch();
            assertEquals("Unable to parse server data!", dialogMessage());
        } finally {
            garbage.stop(0);
        }
    }
}
