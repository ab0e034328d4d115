package com.valrotra.sourceforge.jsocks.server;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Decides which SOCKS clients are served. Each entry pairs a range of client addresses with the
 * users allowed from it, as the ident service (RFC 1413) of the client's host names them; a null
 * user set lets any user of the range in, without asking.
 */
public class IdentAuthenticator {

    private final List<InetRange> ranges = new ArrayList<>();
    private final List<Set<String>> users = new ArrayList<>();

    public void add(InetRange range, Set<String> allowedUsers) {
        ranges.add(range);
        users.add(allowedUsers);
    }

    // Returns whether the client on this socket is served.
    public boolean authenticate(Socket client) {
        String user = null;
        boolean asked = false;
        for (int i = 0; i < ranges.size(); i++) {
            if (!ranges.get(i).contains(client.getInetAddress())) continue;
            if (users.get(i) == null) return true;
            if (!asked) {
                user = identUser(client);
                asked = true;
            }
            if (user != null && users.get(i).contains(user)) return true;
        }
        return false;
    }

    // Asks the client's ident service who owns the connection; null when it gives no user.
    private static String identUser(Socket client) {
        try (Socket ident = new Socket()) {
            ident.connect(new InetSocketAddress(client.getInetAddress(), 113), 10000);
            ident.setSoTimeout(10000);
            OutputStream out = ident.getOutputStream();
            out.write((client.getPort() + " , " + client.getLocalPort() + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The answer reads "<port> , <port> : USERID : <os> : <user>".
            String reply = new BufferedReader(new InputStreamReader(ident.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            String[] parts = reply == null ? new String[0] : reply.split(":", 4);
            if (parts.length == 4 && parts[1].trim().equals("USERID")) return parts[3].trim();
        } catch (IOException ignored) {
        }
        return null;
    }
}
