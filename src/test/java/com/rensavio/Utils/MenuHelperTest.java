/*
 * Opens the service and server bottom sheets from MenuHelper on a bare AppCompatActivity, with the
 * services from the stub data and openvpn as the current service. Each test lays out the sheet's
 * RecyclerView so its rows exist, clicks a row, and then checks what was stored in preferences or
 * StaticContext. It also checks the result codes passed to the callback and that the sheet is
 * dismissed.
 */
package com.rensavio.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.StaticContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuHelperTest extends AppTest {
    private final List<Integer> results = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void openActivity() throws Exception {
        StaticContext.Services = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)))).getJSONArray("services");
        SharedPreferenceHelper.setCurrentService(context(), "openvpn");
        // A bare AppCompatActivity is enough because MenuHelper needs only an activity to host its
        // sheet.
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    /** The list of the sheet shown last, laid out so that its rows exist. */
    private static RecyclerView sheetList() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rcList);
        // A RecyclerView creates no child views until it is measured and laid out; 600 by 2000
        // pixels is tall enough for every row to exist, so child index equals row index.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Child index stands for the row only because the layout above fits every row on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void chosenServiceIsStoredAndReported() {
        MenuHelper.INSTANCE.showServicesPage(activity, results::add);
        RecyclerView list = sheetList();
        assertEquals(6, list.getChildCount());
        assertEquals("ikev2", rowText(list, 3, R.id.txtServiceName));
        // Only the row of the stored current service, openvpn, starts checked.
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.rdButton)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(3).findViewById(R.id.rdButton)).isChecked());
        list.getChildAt(3).performClick();
        assertEquals("ikev2", SharedPreferenceHelper.getCurrentService(context()));
        assertEquals(List.of(Activity.RESULT_OK), results);
        // Idling the looper for a second lets the delayed dismissal run before the sheet is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chosenServerOfTheCurrentServiceIsStoredAndReported() {
        MenuHelper.INSTANCE.showServersPage(activity, results::add);
        RecyclerView list = sheetList();
        assertEquals(2, list.getChildCount());
        assertEquals("Germany", rowText(list, 1, R.id.txtCountryName));
        list.getChildAt(1).performClick();
        // Picking a server sets the whole server object as current and stores its country name and
        // flag code for later screens.
        assertEquals(2, StaticContext.CurrentServer.optInt("id"));
        assertEquals("Germany", SharedPreferenceHelper.getSelectedCountry(context()));
        assertEquals("DE", SharedPreferenceHelper.getSelectedFlag(context()));
        assertEquals(List.of(Activity.RESULT_OK), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownCurrentServiceListsNoServers() {
        SharedPreferenceHelper.setCurrentService(context(), "wireguard");
        MenuHelper.INSTANCE.showServersPage(activity, results::add);
        // A current service missing from the data gives an empty list rather than an error, and
        // with no click the callback is never called.
        assertEquals(0, sheetList().getAdapter().getItemCount());
        assertTrue(results.isEmpty());
    }
}
