/*
 * Checks MainActivity's service and server choice, its geo lookup, disabled services, update and
 * news dialogs, and its settings drawer and menu. load() reads the panel data into StaticContext
 * as the splash would store it, overrides settings from key/value pairs, and marks the app as
 * ignoring battery optimizations. open() then builds a new MainActivity on that state. Tests that
 * build several screens rely on state kept between them, such as which message version was already
 * shown.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    /** The panel's data as the splash stores it, with the given settings changed. */
    private static void load(String... settings) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA))));
        StaticContext.User = new JSONObject().put("Status", "OK");
        StaticContext.Services = data.getJSONArray("services");
        StaticContext.Settings = data.getJSONObject("settings");
        // Arguments come in key/value pairs: open("AppVersion", "107") puts AppVersion = "107". An
        // odd count would index past the end.
        for (int i = 0; i < settings.length; i += 2) StaticContext.Settings.put(settings[i], settings[i + 1]);
        shadowOf(context().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context().getPackageName(), true);
    }

    private static MainActivity open(String... settings) throws Exception {
        load(settings);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean dialogShown() {
        waitFor(() -> true);
        // Returns false both when no dialog was ever created and when the latest one is dismissed.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void chosenServiceListsItsServersAndTheChosenServerIsShown() {
        SharedPreferenceHelper.setSelectedCountry(context(), "Germany");
        saveCredentials("demo", "demo123");
        Activity main = StartTest.launch();
        // txtSelectedCountry shows the looked-up location, Netherlands here, while txtFlagName
        // shows the stored choice, Germany.
        waitFor(() -> text(main, R.id.txtSelectedCountry).equals("Netherlands"));
        assertEquals("Germany", text(main, R.id.txtFlagName));
        ((Spinner) main.findViewById(R.id.spnServices)).setSelection(1);
        // Choosing the service at position 1 makes its server with id 4 current.
        waitFor(() -> StaticContext.CurrentServer.optInt("id") == 4);
        RecyclerView servers = main.findViewById(R.id.rcCountries);
        assertEquals(2, servers.getAdapter().getItemCount());
        // Exact 600×1200 measurement and a layout make the RecyclerView create its rows, so a row
        // can be clicked.
        servers.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        servers.layout(0, 0, 600, 1200);
        // Clicking the first row picks server 3, Netherlands, and updates the flag name.
        servers.getChildAt(0).performClick();
        waitFor(() -> true);
        assertEquals("Netherlands", text(main, R.id.txtFlagName));
        assertEquals(3, StaticContext.CurrentServer.optInt("id"));
    }

    @Test
    public void geoLookupFailureShowsUnknown() throws Exception {
        // With the panel stopped the lookup fails, so the location shows "Unknown".
        panel.stop();
        MainActivity main = open();
        waitFor(() -> text(main, R.id.txtSelectedCountry).equals("Unknown"));
    }

    @Test
    public void serviceWithoutServersIsDisabled() throws Exception {
        load();
        // The service is appended to the shared array after load(), and setSelection(6) targets
        // that appended entry.
        StaticContext.Services.put(new JSONObject().put("name", "wireguard").put("servers", new JSONArray()));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((Spinner) main.findViewById(R.id.spnServices)).setSelection(6);
        assertEquals("Service is disabled", dialogMessage());
    }

    @Test
    public void updateIsOfferedOnlyAboveVersion106() throws Exception {
        open();
        // The data's own AppVersion gives no dialog, while 107 does.
        assertFalse(dialogShown());
        MainActivity main = open("AppVersion", "107");
        assertEquals("Please update your application to the latest version", dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://panel.example/download/app.apk", nextStarted(main).getDataString());
        // A plain update opens the download link but leaves the screen running; only ForceUpdate
        // finishes it.
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateClosesTheScreen() throws Exception {
        MainActivity main = open("AppVersion", "107", "ForceUpdate", "true");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
    }

    @Test
    public void messageIsShownOncePerVersion() throws Exception {
        MainActivity main = open("ShowMessage", "true");
        assertEquals("New servers are online.", dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://panel.example/news", nextStarted(main).getDataString());
        // A second screen with the same message version shows nothing, while raising
        // MessageVersion to 2 shows the message again.
        open("ShowMessage", "true");
        assertFalse(dialogShown());
        open("ShowMessage", "true", "MessageVersion", "2");
        assertEquals("New servers are online.", dialogMessage());
    }

    @Test
    public void settingsDrawerStoresProtocolPerAppAndKillSwitch() throws Exception {
        MainActivity main = open();
        ViewGroup segment = main.findViewById(R.id.segmented);
        // The second segment starts checked, which matches PROFILE_MODE 1.
        assertTrue(((android.widget.RadioButton) segment.getChildAt(1)).isChecked());
        segment.getChildAt(0).performClick();
        // Each getter's default is the opposite of the expected value, so only a stored value can
        // pass: clicking segment 0 must store 0 and segment 1 must store 1.
        assertEquals(0, SharedPreferenceHelper.getSharedPreferenceInt(main, "PROFILE_MODE", 1));
        segment.getChildAt(1).performClick();
        assertEquals(1, SharedPreferenceHelper.getSharedPreferenceInt(main, "PROFILE_MODE", 0));
        SwitchCompat perApp = main.findViewById(R.id.sw_perapp);
        SwitchCompat killSwitch = main.findViewById(R.id.sw_killswitch);
        assertTrue(perApp.isChecked());
        assertFalse(killSwitch.isChecked());
        perApp.performClick();
        killSwitch.performClick();
        // Per-app starts on and the kill switch off, so one click each flips them; the opposite
        // defaults again rule out a missing key.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(main, "ENABLE_PER_APP", true));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(main, "SHOULD_ENABLE_KS", false));
    }

    @Test
    public void drawerMenuOpensItsScreens() throws Exception {
        MainActivity main = open();
        // The two arrays are parallel: items[i] must open screens[i].
        int[] items = {R.id.nav_logout, R.id.nav_password, R.id.nav_perapp, R.id.nav_support, R.id.nav_state};
        Class<?>[] screens = {LogoutActivity.class, ChangePasswordActivity.class, PerAppActivity.class, ContactUsActivity.class, ProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
        // No screen beyond the five menu targets was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
