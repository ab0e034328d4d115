package com.rensavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

import de.blinkt.openvpn.core.OpenVPNService;
import app.openconnect.core.OpenVpnService;
import org.strongswan.android.logic.VpnStateService;

/** Shared set-up: a fresh panel stand-in on loopback, reached through the JVM's HTTP proxy setting. */
public abstract class AppTest {
    protected static final String DATA = "stubs/panel/panel.json";
    protected PanelServer panel;
    protected final Map<String, Service> services = new HashMap<>();

    /** android-all's VpnService.Builder parses string addresses with Android's InetAddress.parseNumericAddress, which the JDK lacks. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @RealObject
        protected VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return builder.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws Exception {
            return builder.addDnsServer(InetAddress.getByName(address));
        }
    }

    @Before
    public void startPanel() {
        panel = new PanelServer(new File(DATA));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(panel.start(0)));
    }

    /**
     * Robolectric starts no service by itself: each bound one is created here and handed to the
     * activities that bind it, as the system would.
     */
    @Before
    public void createServices() {
        for (Class<? extends Service> type : Arrays.asList(ProxyVPNService.class, DigitalResistanceService.class,
                OpenVPNService.class, OpenVpnService.class, VpnStateService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            for (Intent intent : Arrays.asList(new Intent(context(), type), new Intent(context(), type).setAction("de.blinkt.openvpn.START_SERVICE")))
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(context(), type), service.onBind(intent));
        }
    }

    /** Hands each intent sent with startService to its service, as the system would. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) service.onStartCommand(intent, 0, 1);
        }
    }

    @After
    public void stopPanel() {
        panel.stop();
        StaticContext.User = null;
        StaticContext.Services = null;
        StaticContext.Settings = null;
        StaticContext.CurrentServer = null;
    }

    /** The settings the splash loads from the panel. */
    protected static void loadSettings() {
        try {
            StaticContext.Settings = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)))).getJSONObject("settings");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void saveCredentials(String username, String password) {
        SharedPreferenceHelper.setLoggedIn(context(), username, password);
    }

    /** The message of the dialog shown last, once one is showing. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static AlertDialog dialog() {
        dialogMessage();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next activity (or view intent) the given activity starts, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while OkHttp answers on its own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
