package com.valrotra.sourceforge.jsocks.protocol;

import com.valrotra.sourceforge.jsocks.main.HTTPProxy;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A SOCKS server on a loopback port (SOCKS5 without authentication, SOCKS4 and SOCKS4a) that
 * carries each CONNECT through an HTTP proxy. Most connections are opened with a CONNECT request
 * that carries the proxy credential; connections to port 80 instead send the client's own requests
 * to the proxy in proxy form, each given the credential by HTTPProxy.prepareRequest.
 */
public class ProxyServer {

    private static final int HTTP_PORT = 80;

    private final IdentAuthenticator auth;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private String proxyHost;
    private int proxyPort;
    private HTTPProxy httpProxy;
    private ServerSocket server;
    private boolean stopped;

    public ProxyServer(IdentAuthenticator auth) {
        this.auth = auth;
    }

    // The credential is "user:pass".
    public void setHttpProxy(String host, int port, String credential) {
        proxyHost = host;
        proxyPort = port;
        httpProxy = new HTTPProxy(credential);
    }

    // Serves clients on the calling thread until stop() is called.
    public void start(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        synchronized (this) {
            if (stopped) {
                listener.close();
                return;
            }
            server = listener;
        }
        try {
            while (true) {
                Socket client = listener.accept();
                sockets.add(client);
                new Thread(() -> serve(client), "JSocks Client").start();
            }
        } catch (IOException e) {
            if (!isStopped()) throw e;
        } finally {
            stop();
        }
    }

    // Closes the listening socket and every open connection.
    public void stop() {
        synchronized (this) {
            stopped = true;
            try {
                if (server != null) server.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket socket : sockets) close(socket);
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            if (!auth.authenticate(client)) return;
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int version = in.read();
            int command;
            String host;
            int port;
            if (version == 5) {
                byte[] methods = new byte[in.readUnsignedByte()];
                in.readFully(methods);
                int method = 0xFF; // no acceptable method
                for (byte m : methods) if (m == 0) method = 0;
                out.write(new byte[]{5, (byte) method});
                if (method != 0) return;
                in.readUnsignedByte(); // version
                command = in.readUnsignedByte();
                in.readUnsignedByte(); // reserved
                int type = in.readUnsignedByte();
                if (type == 3) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, StandardCharsets.ISO_8859_1);
                } else if (type == 1 || type == 4) {
                    byte[] address = new byte[type == 1 ? 4 : 16];
                    in.readFully(address);
                    host = InetAddress.getByAddress(address).getHostAddress();
                    if (type == 4) host = "[" + host + "]";
                } else {
                    reply(out, version, 8); // address type not supported
                    return;
                }
                port = in.readUnsignedShort();
            } else if (version == 4) {
                command = in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] address = new byte[4];
                in.readFully(address);
                readString(in); // user id
                // SOCKS4a: an address of 0.0.0.x with x not 0 means the host name follows.
                boolean named = address[0] == 0 && address[1] == 0 && address[2] == 0 && address[3] != 0;
                host = named ? readString(in) : InetAddress.getByAddress(address).getHostAddress();
            } else {
                return;
            }
            if (command != 1) {
                reply(out, version, 7); // only CONNECT is served
                return;
            }
            boolean proxyForm = port == HTTP_PORT;
            try {
                upstream = new Socket(proxyHost, proxyPort);
                sockets.add(upstream);
                if (!proxyForm) connectThrough(upstream, host, port);
            } catch (IOException e) {
                reply(out, version, 1); // general failure
                return;
            }
            reply(out, version, 0);
            relay(client, upstream, proxyForm);
        } catch (IOException ignored) {
        } finally {
            close(client);
            close(upstream);
        }
    }

    // Sends a SOCKS reply; codes are SOCKS5's and are mapped to SOCKS4's granted or rejected.
    private static void reply(OutputStream out, int version, int code) throws IOException {
        if (version == 5) out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        else out.write(new byte[]{0, (byte) (code == 0 ? 0x5A : 0x5B), 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static String readString(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c > 0; c = in.read()) text.append((char) c);
        return text.toString();
    }

    // Opens the tunnel with the proxy; throws when the proxy answers anything but 2xx.
    private void connectThrough(Socket upstream, String host, int port) throws IOException {
        OutputStream out = upstream.getOutputStream();
        out.write(httpProxy.requestForConnect(host, port).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // The answer's header is read byte by byte so that no tunnelled byte is taken with it.
        InputStream in = upstream.getInputStream();
        StringBuilder header = new StringBuilder();
        while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("proxy closed the connection");
            header.append((char) c);
        }
        String status = header.substring(0, header.indexOf("\r\n"));
        if (!status.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) throw new IOException(status);
    }

    // Copies both ways; an end of stream is passed on as a half close, an error ends both ways.
    private void relay(Socket client, Socket upstream, boolean proxyForm) {
        Thread back = new Thread(() -> pump(upstream, client, false), "JSocks Relay");
        back.start();
        pump(client, upstream, proxyForm);
        try {
            back.join();
        } catch (InterruptedException ignored) {
        }
    }

    private void pump(Socket from, Socket to, boolean proxyForm) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                byte[] data = null;
                if (proxyForm) {
                    // A read that starts a request is sent in proxy form with the credential.
                    String chunk = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                    synchronized (httpProxy) {
                        if (httpProxy.prepareRequest(chunk))
                            data = httpProxy.preparedHeader.getBytes(StandardCharsets.ISO_8859_1);
                    }
                }
                if (data != null) out.write(data);
                else out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        if (socket == null) return;
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
