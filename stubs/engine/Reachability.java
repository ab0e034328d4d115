/*
 * Shared by the engine stand-ins in stubs/ (OpenVPN, OpenConnect, strongSwan): they decide whether a
 * tunnel comes up by whether the server answers a TCP connection. Not part of any real engine.
 */
package engine;

import java.net.InetSocketAddress;
import java.net.Socket;

public class Reachability {
    /** "host" or "host:port"; true once a TCP connection to it opens within three seconds. */
    public static boolean reach(String server, int defaultPort) {
        try (Socket socket = new Socket()) {
            String host = server;
            int port = defaultPort;
            int colon = server.lastIndexOf(':');
            if (colon > 0) {
                host = server.substring(0, colon);
                port = Integer.parseInt(server.substring(colon + 1));
            }
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
