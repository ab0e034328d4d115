/*
 * Drives MainActivity's Connect button through each VPN service under Robolectric, against
 * loopback sockets and a panel served from a temporary file. Setup opens one listening loopback
 * socket, reserves a second port with nothing behind it, and rewrites the panel data so the UDP
 * profile, cisco and ikev2 point at the open port and the TCP profile at the dead one. open()
 * serializes the data as it stands, restarts the panel on it, seeds StaticContext and selects the
 * service; press() clicks Connect and grants the VPN permission. Any edit to data must therefore
 * come before open(), and closeServers pauses the screen before the socket closes.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

import panel.PanelServer;

/** Connect: each service as MainActivity.connectVPN dispatches it, then the failure paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowVpnBuilder.class)
public class ConnectTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket server;
    private int closedPort;
    private JSONObject data;
    private ActivityController<MainActivity> controller;

    /** Panel data whose openvpn UDP profile, cisco and ikev2 servers answer on loopback, the TCP profile not. */
    @Before
    public void loopbackServers() throws Exception {
        // Port 0 lets the system pick a free port. The socket stays open until closeServers, so
        // connections to it succeed.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // This socket only reserves a number: try-with-resources closes it at once, leaving
        // closedPort with nothing listening, so connections there are refused.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA))));
        // The proto line picks the profile, so UDP reaches the open server and TCP reaches
        // closedPort.
        data.getJSONObject("profiles").put("nl1-udp.ovpn", "client\nproto udp\nremote 127.0.0.1 " + server.getLocalPort() + "\n")
                .put("nl1-tcp.ovpn", "client\nproto tcp\nremote 127.0.0.1 " + closedPort + "\n");
        address("cisco", server.getLocalPort());
        address("ikev2", server.getLocalPort());
        saveCredentials("demo", "demo123");
    }

    @After
    public void closeServers() throws Exception {
        // controller is set only once a test reaches open(), so tests that fail earlier skip the
        // pause.
        if (controller != null) controller.pause();
        server.close();
    }

    private void address(String service, int port) throws Exception {
        StaticContext.Services = data.getJSONArray("services");
        StaticContext.getServers(service).getJSONObject(0).put("Address", "127.0.0.1:" + port);
    }

    /** Serves the data, opens the main screen on the service, presses Connect and grants the VPN permission. */
    private MainActivity connect(String service) throws Exception {
        return press(open(service));
    }

    private MainActivity open(String service) throws Exception {
        // Each call writes a fresh file, so profile or address edits a test makes after setup are
        // what the panel serves.
        File file = folder.newFile();
        Files.write(file.toPath(), data.toString().getBytes());
        panel.stop();
        panel = new PanelServer(file);
        // start(0) returns the port the panel bound, which becomes the http.proxyPort system
        // property.
        System.setProperty("http.proxyPort", String.valueOf(panel.start(0)));
        // These are set before setup() so they are already in place while the activity is created.
        StaticContext.User = new JSONObject();
        StaticContext.Services = data.getJSONArray("services");
        StaticContext.Settings = data.getJSONObject("settings");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((Spinner) main.findViewById(R.id.spnServices)).setSelection(StaticContext.getServices().indexOf(service));
        // The condition is always true, so any waiting comes from waitFor itself, not from a
        // condition.
        waitFor(() -> true);
        return main;
    }

    private MainActivity press(MainActivity main) {
        main.findViewById(R.id.btnConnect).performClick();
        // Connect asks for the VPN permission through startActivityForResult; clearing the queue
        // afterwards leaves nextStarted to see only screens started after the grant.
        IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clearNextStartedActivities();
        // Answering RESULT_OK stands in for the user accepting the system VPN dialog.
        shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null);
        runStartedServices();
        return main;
    }

    private void assertConnected(MainActivity main) {
        // Services started during the connection are run on every check until MainActivity
        // finishes, and only then is the started screen read.
        waitFor(() -> {
            runStartedServices();
            return main.isFinishing();
        });
        assertEquals(ConnectedActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtStatus)).getText().toString();
    }

    private static String file(String name) throws Exception {
        // The back ends write their config files into the app's files directory, which is where
        // this reads them.
        return new String(Files.readAllBytes(new File(context().getFilesDir(), name).toPath()));
    }

    @Test
    public void openvpnConnectsWithTheUdpProfile() throws Exception {
        assertConnected(connect("openvpn"));
    }

    @Test
    public void tcpModeFetchesTheTcpProfileAndAnUnreachableServerReturnsToConnect() throws Exception {
        // PROFILE_MODE 0 selects the TCP profile, whose remote is closedPort, so the attempt
        // fails. Status then goes back to "Connect" with no dialog shown.
        SharedPreferenceHelper.setSharedPreferenceInt(context(), "PROFILE_MODE", 0);
        MainActivity main = connect("openvpn");
        waitFor(() -> {
            runStartedServices();
            return status(main).equals("Connect");
        });
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unparsableProfileIsReported() throws Exception {
        // The profile keeps client and proto but has no remote line.
        data.getJSONObject("profiles").put("nl1-udp.ovpn", "client\nproto udp\n");
        connect("openvpn");
        assertEquals("Unable to parse vpn profile", dialogMessage());
    }

    @Test
    public void absentProfileIsReported() throws Exception {
        data.getJSONObject("profiles").remove("nl1-udp.ovpn");
        MainActivity main = connect("openvpn");
        assertEquals("Unable to retrieve vpn profile", dialogMessage());
        assertEquals("Connect", status(main));
    }

    @Test
    public void ciscoConnects() throws Exception {
        assertConnected(connect("cisco"));
    }

    @Test
    public void unreachableCiscoServerIsReported() throws Exception {
        // Moving cisco's first server to closedPort makes the connection refused.
        address("cisco", closedPort);
        MainActivity main = connect("cisco");
        assertEquals("Unable to connect to the selected server", dialogMessage());
        assertEquals("Connect", status(main));
    }

    @Test
    public void ikev2Connects() throws Exception {
        assertConnected(connect("ikev2"));
    }

    /** Each screen, paused (a screen on top) and resumed, follows the strongSwan tunnel once. */
    @Test
    public void ikev2ScreensPausedAndResumedFollowTheTunnelOnce() throws Exception {
        // The screen is paused and resumed before Connect is pressed, then checked for a single
        // ConnectedActivity start.
        MainActivity main = open("ikev2");
        controller.pause().resume();
        assertConnected(press(main));
        waitFor(() -> true);
        // No second ConnectedActivity is started after the first.
        assertNull(shadowOf(main).getNextStartedActivity());
        ActivityController<ConnectedActivity> screen = Robolectric.buildActivity(ConnectedActivity.class).setup();
        screen.pause().resume();
        ((VpnStateService) services.get(VpnStateService.class.getName())).disconnect();
        assertEquals(MainActivity.class.getName(), nextStarted(screen.get()).getComponent().getClassName());
        waitFor(() -> true);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void socks5LaunchesTheDaemonAndConnects() throws Exception {
        MainActivity main = connect("socks5");
        assertConnected(main);
        // local_port 8001 in this config is the port the connected screen later offers as the
        // Telegram proxy.
        assertTrue(file("ssr-telegram.conf").startsWith("{\"server\": \"de6.panel.example\", \"server_port\": 8389, \"local_port\": 8001, \"password\": \"ssr-secret\""));
    }

    /** powervpn and stunnel stop at VpnService.Builder.establish(), which gives no interface here. */
    @Test
    public void powervpnWritesTheShadowsocksRConfigs() throws Exception {
        MainActivity main = connect("powervpn");
        assertTrue(file("ssr-vpn.conf").startsWith("{\"server\": \"nl3.panel.example\", \"server_port\": 8388, \"local_port\": 5080, \"password\": \"ssr-secret\", \"method\":\"aes-256-cfb\", \"timeout\": 600, \"protocol\": \"auth_aes128_md5\", \"obfs\": \"tls1.2_ticket_auth\""));
        assertTrue(file("pdnsd-vpn.conf").contains("query_method = udp_tcp;"));
        // Status stays "Connecting" because establish() yields no interface, and no error dialog
        // appears.
        assertEquals("Connecting", status(main));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stunnelWritesItsConfigs() throws Exception {
        MainActivity main = connect("stunnel");
        assertTrue(file("stunnel-vpn.conf").contains("accept = 127.0.0.1:8093\nconnect = nl5.panel.example:443\n"));
        assertTrue(file("jsocks-vpn.conf").contains("\"user\": \"demo\",\n                \"pass\": \"demo123\""));
        assertTrue(file("pdnsd-vpn.conf").contains("query_method = tcp_only;"));
        assertEquals("Connecting", status(main));
        // Connect again cancels, stopping the daemons the service started (its SOCKS process relaunches until then).
        main.findViewById(R.id.btnConnect).performClick();
        assertEquals("Connect", status(main));
    }
}
