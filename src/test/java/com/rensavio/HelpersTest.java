/*
 * Exercises helpers on their own, without any activity. It covers service and server lookup in
 * StaticContext over the stub panel data, the user-state codes and fail-safe check in HttpService,
 * a ping with no answer, and header rewriting by the jsocks HTTPProxy. The last test chains a real
 * SOCKS5 connection through ProxyServer to a one-shot HTTP proxy on loopback. That proxy only
 * opens its tunnel for the right Proxy-Authorization line, so a wrong credential shows up as a
 * SOCKS refusal.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.PingTools;
import com.valrotra.sourceforge.jsocks.main.HTTPProxy;
import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Public helpers that the app does not call yet. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void staticContextFindsAndPicksServicesAndServers() throws Exception {
        // Only the services array is loaded; the later checks for cisco, openvpn and pptp depend
        // on which services and server ids the stub data lists.
        StaticContext.Services = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel/panel.json")))).getJSONArray("services");
        assertTrue(StaticContext.ServiceIsAvailable("cisco"));
        assertFalse(StaticContext.ServiceIsAvailable("pptp"));
        assertTrue(StaticContext.ServerIsAvailable("cisco", 4));
        assertFalse(StaticContext.ServerIsAvailable("cisco", 1));
        assertFalse(StaticContext.ServerIsAvailable("pptp", 4));
        assertEquals("Germany", StaticContext.GetServer("openvpn", 2).optString("ServerName"));
        assertNull(StaticContext.GetServer("pptp", 2));
        // RandomizeServer and RandomizeService pick at random, so twenty draws make it very likely
        // that a wrong pick would show up; cisco must give server 3 or 4, and socks5 is never
        // picked.
        for (int i = 0; i < 20; i++) {
            assertTrue(Arrays.asList(3, 4).contains(StaticContext.RandomizeServer("cisco")));
            assertFalse(StaticContext.RandomizeService().equals("socks5"));
        }
        assertEquals(-1, StaticContext.RandomizeServer("pptp"));

        // With socks5 as the only service and no servers, the picker finds nothing: it gives an
        // empty name and server -1.
        StaticContext.Services = new JSONArray().put(new JSONObject().put("name", "socks5").put("servers", new JSONArray()));
        assertEquals("", StaticContext.RandomizeService());
        assertEquals(-1, StaticContext.RandomizeServer("socks5"));
    }

    @Test
    public void userStateAndFailSafe() throws Exception {
        for (String ok : new String[]{"OK", "FirstUse"})
            assertEquals(1, HttpService.getUserState(new JSONObject().put("Status", ok)));
        assertEquals(2, HttpService.getUserState(new JSONObject().put("Status", "Expired")));
        for (String refused : new String[]{"Wrong", "Locked"})
            assertEquals(0, HttpService.getUserState(new JSONObject().put("Status", refused)));
        // A reply without a Status field is treated like a refusal and gives state 0.
        assertEquals(0, HttpService.getUserState(new JSONObject()));

        // isFailSafe tells requests by their address: the panel host gives false, and the backup
        // host gives true.
        assertFalse(HttpService.isFailSafe(new Request.Builder().url("http://panel.example/api/android").build()));
        assertTrue(HttpService.isFailSafe(new Request.Builder().url("http://backup.example/api/android").build()));
    }

    @Test
    public void pingWithoutAnAnswerIsMinusOne() {
        // Here there is no /system/bin/ping, as for a host that never answers.
        assertEquals(-1, new PingTools("localhost").ping());
    }

    @Test
    public void httpProxyRewritesRequestsWithTheCredential() {
        HTTPProxy proxy = new HTTPProxy("user:pass");
        // The relative request line becomes an absolute URL built from the Host header, and the
        // credential is inserted as the first header after the request line.
        assertTrue(proxy.prepareRequest("GET /a HTTP/1.1\r\nHost: site.example\r\n\r\n"));
        assertEquals("GET http://site.example/a HTTP/1.1\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\nHost: site.example\r\n\r\n",
                proxy.preparedHeader);
        // The CONNECT request is built separately and carries the same credential header.
        assertEquals("CONNECT site.example:443 HTTP/1.0\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\n\r\n",
                proxy.requestForConnect("site.example", 443));
    }

    /** An HTTP proxy on loopback that tunnels CONNECT for the right credential and echoes the tunnel. */
    private static ServerSocket echoingHttpProxy() throws Exception {
        // The backlog of 5 and the loopback address keep the proxy local; its thread accepts a
        // single client and then ends.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = listener.accept()) {
                // ISO-8859-1 maps each byte to one char, so the header lines and the tunnelled
                // word pass through unchanged.
                BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                boolean connect = head.readLine().equals("CONNECT site.example:443 HTTP/1.0");
                boolean authorized = false;
                // Header lines are read up to the blank line that ends the head; a match on any of
                // them authorizes the request.
                for (String line; !(line = head.readLine()).isEmpty(); )
                    authorized |= line.equals("Proxy-Authorization: Basic dXNlcjpwYXNz");
                OutputStream out = client.getOutputStream();
                if (!connect || !authorized) {
                    out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
                    return;
                }
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                char[] word = new char[4];
                // The tunnelled word is read from the same buffered reader, because bytes after
                // the head may already be in its buffer and would be lost to a fresh reader.
                int n = head.read(word);
                out.write(new String(word, 0, n).getBytes());
                out.flush();
                // Blocking until the client closes keeps the socket open until the echoed word has
                // been read on the other side.
                client.getInputStream().read();
            } catch (Exception ignored) {
            }
        }).start();
        return listener;
    }

    /** SOCKS5 CONNECT to site.example:443 through the local ProxyServer; gives the reply code, then "ping"s. */
    private static String socksRoundTrip(String credential) throws Exception {
        ServerSocket httpProxy = echoingHttpProxy();
        int port;
        // A port is taken by opening and closing a socket here, so that the server thread can bind
        // to a known number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        InetRange range = new InetRange();
        range.add(".");
        IdentAuthenticator auth = new IdentAuthenticator();
        auth.add(range, null);
        ProxyServer server = new ProxyServer(auth);
        server.setHttpProxy("127.0.0.1", httpProxy.getLocalPort(), credential);
        Thread serving = new Thread(() -> {
            try {
                server.start(port);
            } catch (Exception ignored) {
            }
        });
        serving.start();
        try {
            Socket socks = null;
            // The server starts on its own thread, so connecting is retried up to 50 times, 20 ms
            // apart, about one second in all.
            for (int i = 0; socks == null && i < 50; i++) {
                try {
                    socks = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (Exception notYet) {
                    Thread.sleep(20);
                }
            }
            socks.setSoTimeout(5000);
            OutputStream out = socks.getOutputStream();
            DataInputStream in = new DataInputStream(socks.getInputStream());
            // The SOCKS5 greeting is version 5 with one method offered, method 0 (no
            // authentication).
            out.write(new byte[]{5, 1, 0});
            // The two-byte answer is the version and the chosen method; the low byte must be 0,
            // meaning no authentication.
            assertEquals(0, in.readUnsignedShort() & 0xff);
            byte[] host = "site.example".getBytes();
            // The CONNECT request is version 5, command 1, reserved 0, and address type 3, a
            // length-prefixed domain name.
            out.write(new byte[]{5, 1, 0, 3, (byte) host.length});
            out.write(host);
            // The port is sent big-endian: 443 is 1×256 + 187.
            out.write(new byte[]{1, (byte) 187});
            byte[] reply = new byte[4];
            in.readFully(reply);
            // A nonzero reply code means the proxy server refused the connect; with the wrong
            // credential the HTTP proxy answers 407, and the test expects code 1.
            if (reply[1] != 0) return "refused " + reply[1];
            // What is left of the reply is the bound address plus a two-byte port: 4+2 = 6 bytes
            // for IPv4, otherwise 16+2 = 18 for IPv6.
            in.readFully(new byte[reply[3] == 1 ? 6 : 18]);
            out.write("ping".getBytes());
            byte[] echo = new byte[4];
            in.readFully(echo);
            socks.close();
            return new String(echo);
        } finally {
            // The server, the HTTP proxy and the serving thread are shut down even when an
            // assertion fails, so the next round trip starts with fresh ones.
            server.stop();
            httpProxy.close();
            serving.join(5000);
        }
    }

    @Test
    public void proxyServerChainsThroughTheAuthenticatedHttpProxy() throws Exception {
        assertEquals("ping", socksRoundTrip("user:pass"));
        assertEquals("refused 1", socksRoundTrip("user:wrong"));
    }
}
