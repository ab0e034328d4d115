/*
 * Tests the kill switch. When the network watcher sees the VPN network lost, it should start
 * BlackholeService, but only if the user chose the kill switch and VPN permission is granted. The
 * service holds a foreground notification whose action stops it, and stopping it also removes the
 * watcher's callback. Robolectric has no VPN interface, so a shadow builder hands out a temporary
 * file as the descriptor, or null to act as missing permission. Sticky restarts with a null intent
 * and starts without an interface are covered too.
 */
package com.rensavio.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.rensavio.AppTest;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Registering the shadow here makes every VpnService.Builder in these tests use the file-backed
 * establish below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillSwitchTest.DeviceVpnInterface.class)
public class KillSwitchTest extends AppTest {

    /**
     * The device's VPN interface, which Robolectric lacks: its Builder parses numeric addresses with
     * an Android-only method, and establish hands out no descriptor. Here a file stands for it.
     */
    @Implements(VpnService.Builder.class)
    public static class DeviceVpnInterface extends ShadowVpnBuilder {
        /** As when the VPN permission is missing or revoked: establish gives no interface. */
        static boolean noPermission;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (noPermission) return null;
            // A plain temporary file opened read-write gives the service a real descriptor to hold
            // without any device; it is removed when the JVM exits.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private static ConnectivityManager network() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The VPN network the watcher follows is lost; answers what that started, if anything. */
    private static Intent loseTheVpnNetwork() {
        // The first registered callback is taken, so the watcher is expected to have registered
        // exactly one; network id 100 is arbitrary.
        shadowOf(network()).getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(100));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void lostVpnRaisesTheBlackholeWhoseNotificationStopsIt() {
        SharedPreferenceHelper.setSharedPreferenceBoolean(context(), "SHOULD_ENABLE_KS", true);
        ShadowVpnService.setPrepareResult(null); // VPN permission granted
        NetworkMonitor.INSTANCE.startWatcher(); // as a connected tunnel starts it
        // Exactly one callback shows that starting the watcher registered itself once.
        assertEquals(1, shadowOf(network()).getNetworkCallbacks().size());
        Intent start = loseTheVpnNetwork();
        // The service is built with the same intent the watcher started, then given it, as the
        // system would deliver it.
        BlackholeService blackhole = Robolectric.buildService(BlackholeService.class, start).create().get();
        blackhole.onStartCommand(start, 0, 1);
        Notification shown = shadowOf(blackhole).getLastForegroundNotification();
        assertEquals("Kill Switch has been activated", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop Kill Switch", shown.actions[0].title);
        // The saved intent inside the notification's PendingIntent is what a tap would send, so it
        // is delivered by hand below.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(shown.actions[0].actionIntent).isServiceIntent());
        assertEquals(BlackholeService.class.getName(), stop.getComponent().getClassName());
        // A new start id of 2 stands for a second delivery to the running service.
        blackhole.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(blackhole).isStoppedBySelf());
        assertTrue(shadowOf(blackhole).isForegroundStopped());
        // Stopping the blackhole also unregisters the watcher, so a later lost network starts
        // nothing.
        assertTrue(shadowOf(network()).getNetworkCallbacks().isEmpty());
    }

    /** The system restarts the sticky service with no intent after killing the process; the blackhole comes back. */
    @Test
    public void restartedBlackholeRisesAgain() {
        BlackholeService blackhole = Robolectric.buildService(BlackholeService.class).create().get();
        // A null intent with START_FLAG_RETRY is what a sticky service gets when the system
        // restarts it; it must still go foreground and record the kill switch as enabled.
        blackhole.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertNotNull(shadowOf(blackhole).getLastForegroundNotification());
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(context(), "KS_IS_ENABLED", false));
    }

    /** Started for the foreground without an interface, it still goes foreground as promised, then stops, not enabled. */
    @Test
    public void blackholeWithoutVpnPermissionStopsUnenabled() {
        // The flag is static, so the finally block resets it to keep later tests from seeing no
        // interface.
        DeviceVpnInterface.noPermission = true;
        try {
            BlackholeService.Companion.start(context());
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            BlackholeService blackhole = Robolectric.buildService(BlackholeService.class, start).create().get();
            blackhole.onStartCommand(start, 0, 1);
            // A nonzero id shows startForeground was called, which a service started for the
            // foreground must do even when it then stops.
            assertNotEquals(0, shadowOf(blackhole).getLastForegroundNotificationId());
            assertTrue(shadowOf(blackhole).isStoppedBySelf());
            // Asking with a default of true means the assertion passes only if false was actually
            // stored.
            assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(context(), "KS_IS_ENABLED", true));
        } finally {
            DeviceVpnInterface.noPermission = false;
        }
    }

    @Test
    public void noBlackholeWithoutTheUsersChoiceOrVpnPermission() {
        NetworkMonitor.INSTANCE.startWatcher();
        ShadowVpnService.setPrepareResult(null);
        // With permission granted but no SHOULD_ENABLE_KS preference, a lost network starts no
        // service.
        assertNull(loseTheVpnNetwork());
        SharedPreferenceHelper.setSharedPreferenceBoolean(context(), "SHOULD_ENABLE_KS", true);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM")); // consent still due
        // With the preference set but a confirm intent still due from prepare, nothing starts
        // either, so both conditions are required.
        assertNull(loseTheVpnNetwork());
    }
}
