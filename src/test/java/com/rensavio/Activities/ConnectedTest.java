/*
 * Tests ConnectedActivity with the socks5 back end, DigitalResistanceService, started directly
 * through onStartCommand with CONNECT extras rather than through MainActivity. open() stores the
 * current service, server name and flag in preferences first, then starts the service and builds
 * the screen, idling the main looper so posted work runs. The tests then check the shown server,
 * the connection timer, the Telegram proxy dialog, Disconnect, the back end going down and the
 * settings drawer. assertBackToMain is the shared check that the screen hands control back to
 * MainActivity.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.NetworkMonitor;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connected screen over the socks5 back end, the one that comes up without a VPN interface. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedTest extends AppTest {

    private DigitalResistanceService socks5() {
        // The services map inherited from AppTest is keyed by class name.
        return (DigitalResistanceService) services.get(DigitalResistanceService.class.getName());
    }

    /** socks5 running as connecttgproxy starts it, then the screen MainActivity opens for it. */
    private ConnectedActivity open() {
        SharedPreferenceHelper.setCurrentService(context(), "socks5");
        SharedPreferenceHelper.setSelectedServerName(context(), "Germany");
        SharedPreferenceHelper.setSelectedFlag(context(), "DE");
        // startId 1 is the first start; the DISCONNECT start in
        // onlyTheCurrentBackEndGoingDownReturnsToMain uses 2.
        socks5().onStartCommand(new Intent(context(), DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_SHADOWSOCKSR").putExtra("REMOTE_SERVER", "de6.panel.example")
                .putExtra("REMOTE_PORT", 8389), 0, 1);
        ConnectedActivity screen = Robolectric.setupActivity(ConnectedActivity.class);
        // Idling runs the work the screen posted during creation, such as showing the proxy
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void assertBackToMain(ConnectedActivity screen) {
        Intent main = nextStarted(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is tested as a single bit of the flags mask, so other flags may
        // be set as well.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsServerRunningTimeAndTelegramProxy() {
        ConnectedActivity screen = open();
        assertEquals("Germany", ((TextView) screen.findViewById(R.id.txtSelectedCountry)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.imgCountryFlag)).getDrawable());
        assertEquals("Tap on Configure proxy to set proxy for your telegram", dialogMessage());
        // the moment setConnectionTime stores, 1 h 2 min 3 s ago; the screen's timer reads it
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putLong("CONNECTION_TIME", System.currentTimeMillis() - 3723000).apply();
        // Advancing the main looper's clock 200 ms lets the screen's posted timer update run
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("01:02:03", ((TextView) screen.findViewById(R.id.txtDuration)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://t.me/socks?server=127.0.0.1&port=8001", nextStarted(screen).getDataString());
    }

    @Test
    public void disconnectStopsEveryBackEndAndTheKillSwitch() {
        ConnectedActivity screen = open();
        // The watcher registers a network callback, so the empty callback list checked below shows
        // that Disconnect unregistered it.
        NetworkMonitor.INSTANCE.startWatcher();
        screen.findViewById(R.id.btnConnect).performClick();
        assertFalse(socks5().isConnected());
        assertTrue(shadowOf(socks5()).isStoppedBySelf());
        assertTrue(shadowOf(services.get(ProxyVPNService.class.getName())).isStoppedBySelf());
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());
        // Started services are read in start order, skipping every one until the BlackholeService
        // intent is reached.
        Intent blackhole;
        do blackhole = shadowOf(screen).getNextStartedService();
        while (!blackhole.getComponent().getClassName().equals(BlackholeService.class.getName()));
        // The extra is read as Serializable, so String.valueOf compares its text form with "stop".
        assertEquals("stop", String.valueOf(blackhole.getSerializableExtra("Command")));
        assertBackToMain(screen);
    }

    /** At bind the idle back ends (proxy, OpenVPN, OpenConnect, strongSwan) all report down. */
    @Test
    public void onlyTheCurrentBackEndGoingDownReturnsToMain() {
        ConnectedActivity screen = open();
        assertFalse(screen.isFinishing());
        // Only socks5, the current service, goes down here; the other back ends already reported
        // down at bind without closing the screen.
        socks5().onStartCommand(new Intent(context(), DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"), 0, 2);
        assertBackToMain(screen);
    }

    @Test
    public void settingsDrawerHoldsTheKillSwitchAndTheMenu() {
        SharedPreferenceHelper.setSharedPreferenceBoolean(context(), "SHOULD_ENABLE_KS", true);
        ConnectedActivity screen = open();
        screen.findViewById(R.id.imgSettings).performClick();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // One simulated second lets the drawer's slide animation time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // Robolectric draws nothing, so the slide is settled here
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        SwitchCompat killSwitch = screen.findViewById(R.id.sw_killswitch);
        assertTrue(killSwitch.isChecked());
        // The switch starts checked from SHOULD_ENABLE_KS, and one click must store false. The
        // getter's default of true means a missing key would fail.
        killSwitch.performClick();
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(screen, "SHOULD_ENABLE_KS", true));
        // The two arrays are parallel: clicking items[i] must start screens[i].
        int[] items = {R.id.nav_state, R.id.nav_perapp, R.id.nav_password, R.id.nav_support};
        Class<?>[] screens = {ProfileActivity.class, PerAppActivity.class, ChangePasswordActivity.class, ContactUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            screen.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(screen).getComponent().getClassName());
        }
        // Clicking a menu item also closes the drawer, so after another settle it must no longer
        // be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.END));
    }
}
