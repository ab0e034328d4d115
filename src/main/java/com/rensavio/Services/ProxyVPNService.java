/*
 * Runs a device-wide VPN by starting native helper daemons and then handing the tunnel's file
 * descriptor to a tun2socks process, which turns tunnel packets into SOCKS connections on local
 * port 5080. onStartCommand reads a connect or disconnect request from intent extras. A connect
 * picks one of two chains by mode: a shadowsocksR client plus a DNS tunnel, or stunnel plus a
 * native SOCKS-to-HTTP bridge, each followed by pdnsd for DNS, with startVPN called last. Each
 * daemon gets a config file under getFilesDir and, for most of them, a pid file named after it
 * with a -vpn.pid ending, which killProcesses reads to tear the chain down. Bound clients reach
 * the service through LocalBinder and get status events through the one registered
 * IProxyVPNService callback.
 */
package com.rensavio.Services;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ProxyVPNService extends VpnService {

    /**
     * Native SOCKS process started only in stunnel mode; startJSocksNative stops any previous one
     * before replacing it, and killProcesses stops it and sets this to null.
     */
    GuardedProcess mJsocksNative;
    /**
     * String constants used both as intent extra names read in onStartCommand and as event types
     * passed to the callback; the mode values are what MODE_KEY is compared against.
     */
    public static class ServiceKeys {
        public static final String EVENT_LOG = "EVENT_LOG";

        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";

        public static final String EVENT_ERROR = "EVENT_ERROR";

        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

        public static final String REMOTE_SERVER = "REMOTE_SERVER";

        public static final String REMOTE_PORT = "REMOTE_PORT";

        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";

        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";

        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";

        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";

        public static final String REMOTE_OBFS = "REMOTE_OBFS";

        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";

        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";

        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";

        public static final String EVENT_KEY = "EVENT_KEY";

        public static final String MODE_KEY = "MODE_KEY";

        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";

        public static final String MODE_SHADOWSOCKSR = "CONNECT_SPEEDPLUS";

        public static final String EVENT_CONNECT = "CONNECT";

        public static final String EVENT_DISCONNECT = "DISCONNECT";
    }
    
    /**
     * Started only on the shadowsocksR path and stopped in killProcesses; on the stunnel path it
     * is left as it was.
     */
    ShadowsocksVPNThread vpnThread;

    class JSocks implements Runnable {
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;
        public com.valrotra.sourceforge.jsocks.protocol.ProxyServer ProxyServer;

        public JSocks(int localPort, int remotePort, String username, String password) {
            this.LPort = localPort;
            this.RPort = remotePort;
            this.User = username;
            this.Pass = password;
        }

        /**
         * Returns null until startJsocksServer has built the server, so a stop call made too early
         * throws; the callers wrap that call in try/catch.
         */
        public com.valrotra.sourceforge.jsocks.protocol.ProxyServer getProxyServer() {
            return ProxyServer;
        }

        @Override
        public void run() {
            this.startJsocksServer(this.LPort, this.RPort, this.User, this.Pass);
        }

        /**
         * The server is stored in the field before start is called, so another thread can stop it
         * through getProxyServer. Credentials go to the HTTP proxy as one "user:pass" string, e.g.
         * "bob:pw". Any exception is printed and false returned, but run ignores that result.
         */
        private boolean startJsocksServer(int LocalPort, int RemotePort, String Username, String Password){
            
            try {

                IdentAuthenticator std = new IdentAuthenticator();
                InetRange in = new InetRange();
                in.add(".");
                std.add(in, null);

                ProxyServer = new com.valrotra.sourceforge.jsocks.protocol.ProxyServer(std);
                String creds = String.format("%s:%s", Username, Password);
                ProxyServer.setHttpProxy("127.0.0.1", RemotePort, creds);
                ProxyServer.start(LocalPort);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    

    private final String mTag = "VPNSERVICE";
    private VpnService.Builder mBuilder;
    private final IBinder mBinder = new LocalBinder();
    private ParcelFileDescriptor mConnection = null;
    /**
     * Set true only after the tunnel descriptor reaches tun2socks in startVPN, and cleared by
     * killProcesses, onRevoke and a failed descriptor send.
     */
    private boolean isConnected = false;
    /**
     * Port pdnsd listens on in both modes; tun2socks sends DNS to it through its DNS gateway
     * option.
     */
    private final int mDnsPort = 8053;
    /**
     * SOCKS port shared by both modes: tun2socks connects to it, and it is served by the
     * shadowsocksR local client or by the native SOCKS bridge.
     */
    private final int mTun2SocksPort = 5080;
    /**
     * Local port of the shadowsocksR tunnel instance, which pdnsd uses as its upstream server in
     * shadowsocksR mode.
     */
    private final int mDnsTunnelPort = 7053;
    /**
     * Port stunnel accepts plain connections on; the SOCKS bridge's HTTP upstream points here.
     */
    private final int mStunnelPort = 8093;
    private Thread mJsocksThread;
    private JSocks mJsocksRunnable;
    /**
     * The placeholders fill in this order: server, server port, local port, password, method,
     * protocol, obfs, obfs param, protocol param. The two ssr starters differ only in the local
     * port. Each string goes in through JSONObject.quote, which escapes it.
     */
    private final String mShadowsocksRConfig = "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}";

    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";

    private String mMode;
    /**
     * Only one listener is kept; registerCallback overwrites it, and notifyCallback drops events
     * while it is null.
     */
    private IProxyVPNService mCallback;

    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    /**
     * A bind carrying the VpnService interface action comes from the system and gets the platform
     * binder; any other bind, including a null intent, gets the local binder, so in-app clients
     * can call getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return VpnService.SERVICE_INTERFACE.equals(intent != null ? intent.getAction(): null) ? super.onBind(intent) : mBinder;
    }

    /**
     * Reports the current state at once, so a client that binds after the tunnel is already up
     * still learns it is connected.
     */
    public void registerCallback(IProxyVPNService callback) {
        this.mCallback = callback;

        if (isConnected()) {
            callback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_SUCCESS);
        } else {
            callback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
        }
    }

    private void notifyCallback(String message, String type) {
        if (this.mCallback != null) {
            this.mCallback.onProxyVPNServiceMessage(message, type);
        }
    }

    public void unregisterCallback() {
        this.mCallback = null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public ProxyVPNService() {
        super();
    }

    /**
     * With no extras nothing happens. A missing EVENT_KEY counts as a disconnect, a missing mode
     * counts as stunnel, and an unknown mode starts nothing. START_STICKY lets the system restart
     * the service with a null intent, which the first check ignores.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String evkey = extras.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);

            if (evkey.equals(ServiceKeys.EVENT_CONNECT)) {
                mMode = extras.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_STUNNEL);
                mRemoteServer = extras.getString(ServiceKeys.REMOTE_SERVER);
                mRemotePort = extras.getInt(ServiceKeys.REMOTE_PORT);

                if (mMode.equals(ServiceKeys.MODE_SHADOWSOCKSR)) {

                    mRemoteEncryption = extras.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    mRemotePassword = extras.getString(ServiceKeys.REMOTE_PASSWORD);
                    mRemoteObfs = extras.getString(ServiceKeys.REMOTE_OBFS);
                    mRemoteObfsParam = extras.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    mRemoteProtocol = extras.getString(ServiceKeys.REMOTE_PROTOCOL);
                    mRemoteProtocolParam = extras.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    
                    // The daemons must be launched before startVPN, because the tun2socks process
                    // it starts connects to the SOCKS port on 5080 and sends DNS to port 8053.
                    this.startVPNThread();
                    this.startSpeedPlusDaemon();
                    this.startSpeedPlusTunnel();
                    this.startTunneledDns();
                    startVPN();
                }
                else if (mMode.equals(ServiceKeys.MODE_STUNNEL)) {

                    // Local credentials apply only in stunnel mode, where the SOCKS bridge passes
                    // them to the HTTP proxy on port 8093.
                    mUsername = extras.getString(ServiceKeys.LOCAL_USERNAME);
                    mPassword = extras.getString(ServiceKeys.LOCAL_PASSWORD);
                    this.startStunnelDaemon();
                    this.startStunnelDns();
                    this.startSocksDaemonNative();
                    startVPN();
                }
            }
            else if (evkey.equals(ServiceKeys.EVENT_DISCONNECT)) {
                killProcesses();
            }
        }

        return START_STICKY;
    }

    /**
     * The config wires a SOCKS listener on 5080 to an HTTP upstream on 8093, the stunnel port.
     * User and password go through JSONObject.quote, so quotes or backslashes in them cannot break
     * the JSON. The file is rewritten on every connect.
     */
    private void startSocksDaemonNative() {
        String config = String.format(Locale.ENGLISH, "{\n" +
                "    \"log\": {\n" +
                "        \"dir\": \"%s\",\n" +
                "        \"level\": \"none\"\n" +
                "    },\n" +
                "    \"settings\": {\n" +
                "        \"readBufferSize\": 4096,\n" +
                "        \"writeBufferSize\": 4096\n" +
                "    },\n" +
                "    \"proxies\": [\n" +
                "        {\n" +
                "            \"socks\": {\n" +
                "                \"address\": \"127.0.0.1\",\n" +
                "                \"port\": %d\n" +
                "            },\n" +
                "            \"http\": {\n" +
                "                \"address\": \"127.0.0.1\",\n" +
                "                \"port\": %d,\n" +
                "                \"user\": %s,\n" +
                "                \"pass\": %s\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}", getCacheDir(), mTun2SocksPort, mStunnelPort, JSONObject.quote(mUsername), JSONObject.quote(mPassword));

        File config_file = new File(getFilesDir() + "/jsocks-vpn.conf");
        printToFile(config_file, config);
        startJSocksNative(config_file.getPath());
    }

    /**
     * Stopping the previous process first means at most one bridge process is held at a time. The
     * binary receives the config path after "-c".
     */
    private void startJSocksNative(String cfPath) {
        if (mJsocksNative != null)
            mJsocksNative.stop();

        mJsocksNative = new GuardedProcess("JSocksNative",
                getApplicationInfo().nativeLibraryDir + "/libsoh.so",
                "-c",
                cfPath);
        mJsocksNative.start();
    }

    private void startTunneledDns() {
        String protect_path = getApplicationInfo().dataDir + "/protect_path";
        String config = String.format(Locale.ENGLISH, "global {\n %s\n" +
                        " perm_cache = 2048;\n" +
                        " cache_dir = \"%s\";\n" +
                        " server_ip = 0.0.0.0;\n" +
                        " server_port = %d;\n" +
                        " query_method = udp_tcp;\n" +
                        " run_ipv4 = on;\n" +
                        " min_ttl = 15m;\n" +
                        " max_ttl = 1w;\n" +
                        " timeout = 10;\n" +
                        " daemon = on;\n" +
                        " pid_file = \"%s\";\n" +
                        "}\n" +
                        "server {\n" +
                        " label = \"local-server\";\n" +
                        " ip = 127.0.0.1;\n" +
                        " port = %d;\n" +
                        " timeout = 3;\n" +
                        " reject = 224.0.0.0/3, ::/0;\n" +
                        " reject_policy = negate;\n" +
                        " reject_recursively = on;\n" +
                        "}\n" +
                        "rr {\n" +
                        " name=localhost;\n" +
                        " reverse=on;\n" +
                        " a=127.0.0.1;\n" +
                        " owner=localhost;\n" +
                        " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                        "}\n",
                "protect = \"" + protect_path + "\";",
                getFilesDir(), mDnsPort, getFilesDir() + "/pdnsd-vpn.pid", mDnsTunnelPort);

        File config_file = new File(getFilesDir() + "/pdnsd-vpn.conf");
        printToFile(config_file, config);
        String pdnsd_cmd = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";
        // pdnsd runs with daemon = on and writes pdnsd-vpn.pid, which killProcesses finds under
        // the name "pdnsd".
        net.android.tunneling.System.exec(pdnsd_cmd);
        Log.v(mTag, "[+] DNS Daemon has been Started.");
        Log.v(mTag, pdnsd_cmd);
    }

    private void startStunnelDaemon() {

        String config = String.format(Locale.ENGLISH, "pid = %s\n" +
                                                            "[proxy]\n" +
                                                            "accept = 127.0.0.1:%d\n" +
                                                            "connect = %s:%d\n" +
                                                            "client = yes\n", getFilesDir() + "/stunnel-vpn.pid", mStunnelPort, mRemoteServer, mRemotePort);
        File config_file = new File(getFilesDir() + "/stunnel-vpn.conf");
        this.printToFile(config_file, config);
        String cmd = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-vpn.conf";
        net.android.tunneling.System.exec(cmd);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, cmd);
    }

    

    /**
     * Unlike the shadowsocksR DNS config, this one sends queries only over TCP, to three fixed
     * upstream servers marked proxy_only, and caches answers for at most one day instead of one
     * week.
     */
    private void startStunnelDns() {

        String config = String.format(Locale.ENGLISH, "global {\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = tcp_only;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1d;\n" +
                " timeout = 5;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label =\"opendns\";\n" +
                " ip = 208.67.222.222;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"adguard\";\n" +
                " ip = 176.103.130.130;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"special\";\n" +
                " ip = 208.67.220.220;\n" +
                " port = 443;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n", getFilesDir(), mDnsPort, getFilesDir() + "/pdnsd-vpn.pid");

        File config_file = new File(getFilesDir() + "/pdnsd-vpn.conf");
        printToFile(config_file, config);
        String cmd = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";
        net.android.tunneling.System.exec(cmd);
        Log.v(mTag, cmd);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }


    /**
     * Fills the shared template, so the two ssr instances get the same server settings and differ
     * only in the port they listen on: 5080 for the SOCKS client and 7053 for the DNS tunnel.
     */
    private String shadowsocksRConfig(int localPort) {
        return String.format(Locale.ENGLISH, mShadowsocksRConfig, JSONObject.quote(mRemoteServer), mRemotePort, localPort, JSONObject.quote(mRemotePassword), JSONObject.quote(mRemoteEncryption), JSONObject.quote(mRemoteProtocol), JSONObject.quote(mRemoteObfs), JSONObject.quote(mRemoteObfsParam), JSONObject.quote(mRemoteProtocolParam));
    }

    /**
     * Launches the shadowsocksR client with "-u" for UDP relay. Its pid file ssr-vpn.pid matches
     * the "ssr" entry in killProcesses.
     */
    private void startSpeedPlusDaemon() {
        String shadowsocksr_config = shadowsocksRConfig(mTun2SocksPort);
        File config_file = new File(getFilesDir() + "/ssr-vpn.conf");
        printToFile(config_file, shadowsocksr_config);
        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add(getApplicationInfo().nativeLibraryDir + "/libssr.so");
        cmdList.add("-u");
        cmdList.add("-c");
        cmdList.add(getFilesDir() + "/ssr-vpn.conf");
        cmdList.add("-f ");
        cmdList.add(getFilesDir() + "/ssr-vpn.pid");

        String[] cmd = new String[cmdList.size()];
        cmdList.toArray(cmd);
        Log.d(mTag, makeCommand(cmd));
        net.android.tunneling.System.exec(makeCommand(cmd));
        
        Log.v(mTag, "[+] SpeedPlus Has been Started.");
    }

    /**
     * Runs a second ssr instance as a tunnel: it listens on 7053 and forwards every query it gets
     * to the fixed target given by -L. Its pid file name matches the "ssr-tunnel" entry in
     * killProcesses.
     */
    private void startSpeedPlusTunnel() {
        String shadowsocksr_config = shadowsocksRConfig(mDnsTunnelPort);
        File config_file = new File(getFilesDir() + "/ssr-tunnel.conf");
        printToFile(config_file, shadowsocksr_config);



        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add(getApplicationInfo().nativeLibraryDir + "/libssr.so");
        cmdList.add("-u");
        cmdList.add("-c");
        cmdList.add(getFilesDir() + "/ssr-tunnel.conf");
        cmdList.add("-f");
        cmdList.add(getFilesDir() + "/ssr-tunnel-vpn.pid");
        cmdList.add("-L 8.8.8.8:53");

        String[] cmd = new String[cmdList.size()];
        cmdList.toArray(cmd);
        Log.d(mTag, makeCommand(cmd));
        net.android.tunneling.System.exec(makeCommand(cmd));
        Log.v(mTag, "[+] SpeedPlus Tunnel Has been Started.");
    }

    /**
     * Replaces any running JSocks server with a new one on 5080 that forwards to the stunnel port.
     * Failures while stopping the old one, such as a server that was never built, are swallowed.
     */
    private void startSocksDaemon() {

        try {
            if (mJsocksThread != null) {
                if (mJsocksRunnable != null) {
                    mJsocksRunnable.getProxyServer().stop();
                    mJsocksThread.interrupt();
                    mJsocksThread = null;
                }
            }
        } catch (Exception e) {

        }

        mJsocksRunnable = new JSocks(mTun2SocksPort, mStunnelPort, mUsername, mPassword);

        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    /**
     * Called when the system takes the VPN away. killProcesses tears down every daemon, closes the
     * tunnel and stops the service.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        killProcesses();
        this.isConnected = false;
    }

    private void startVPNThread() {
        vpnThread = new ShadowsocksVPNThread(this);
        vpnThread.start();
    }


    private void startVPN() {
        mBuilder = new VpnService.Builder();
        mBuilder.setSession(this.getResources().getString(R.string.publisher))
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addAddress("fdfe:dcba:9876::1", 126)
                .addDnsServer("8.8.8.8");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Excluding this app keeps the daemons' own upstream traffic out of the tunnel,
                // since they run as this app. Per-app rules are applied only from Lollipop on, and
                // a failure there is logged and the setup goes on.
                mBuilder.addDisallowedApplication(getPackageName());

                // VPN Per app
                PerAppTools.configurePerApp(ProxyVPNService.this, mBuilder);
            }
        } catch (Exception e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_LOG);
        }

        String[] gfw_routes = this.getResources().getStringArray(R.array.gfw_route);

        try {
            mBuilder.addRoute("0.0.0.0", 0);
            mBuilder.addRoute("::", 0);
        } catch (Exception e) {
            mBuilder.addRoute("8.8.0.0", 16);

            // add each "address/prefix" route from the list
            for (int index = 0; index < gfw_routes.length; index++) {
                // splitting results
                String[] parts_of_route = gfw_routes[index].split("/");
                mBuilder.addRoute(parts_of_route[0], Integer.valueOf(parts_of_route[1]));
            }
        }

        try {
            // establish returns null when the app has not been prepared as the VPN. That case and
            // an IllegalStateException both leave mConnection null, and the method returns before
            // starting tun2socks.
            mConnection = mBuilder.establish();
        } catch (IllegalStateException e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_ERROR);
            mConnection = null;
        }

        if (mConnection == null) {
            return;
        }

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");

        // Packet to socks
        int vpnFd = mConnection.getFd();
        File sock_file = new File(getFilesDir().getPath(), "sock_file");
        // Any leftover socket file is removed so tun2socks can create its socket at this path,
        // which sendFd then connects to.
        if (sock_file.exists() && !sock_file.delete()) {
            net.android.tunneling.System.exec("rm -rf " + sock_file.getAbsolutePath());
        }
        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add(getApplicationInfo().nativeLibraryDir + "/libtun2socks.so");
        cmdList.add("--netif-ipaddr 26.26.26.2");
        cmdList.add("--netif-netmask 255.255.255.0");
        cmdList.add(String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort));
        cmdList.add(String.format(Locale.ROOT, "--tunfd %d", vpnFd));
        cmdList.add("--tunmtu 1500");
        cmdList.add("--loglevel 5");
        cmdList.add(String.format(Locale.ENGLISH, "--pid %s/tun2socks-vpn.pid", getFilesDir().getPath()));
        cmdList.add("--logger stdout");
        cmdList.add("--enable-udprelay");
        cmdList.add(String.format("--sock-path %s", sock_file.getAbsolutePath()));
        cmdList.add(String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort));
        cmdList.add("--netif-ip6addr fdfe:dcba:9876::2");

        String[] cmd = new String[cmdList.size()];
        cmdList.toArray(cmd);
        Log.d("Tun2socks", makeCommand(cmd));

        net.android.tunneling.System.exec(makeCommand(cmd));

        // tun2socks receives the tunnel descriptor over the Unix socket, not as a path. Five
        // trials of 500 ms each give it about 2.5 seconds to start listening, or the whole chain
        // is torn down.
        if(sendFd(new FileDescriptor[]{mConnection.getFileDescriptor()}, sock_file, 5)) {
            isConnected = true;
            notifyCallback("TUN2SOCKS ESTABLISHED", ServiceKeys.EVENT_SUCCESS);

            NetworkMonitor.INSTANCE.startWatcher();
        } else {
            isConnected = false;
            notifyCallback("Unable to send FD", ServiceKeys.EVENT_ERROR);
            killProcesses();
            stopSelf();
        }
    }

    /**
     * The same LocalSocket is used for every trial, and the 500 ms sleep comes before each
     * connect, so even the first try waits.
     */
    public static boolean sendFd(FileDescriptor[] fdArray, File sock_file, int maxTrial) {
        int trial = 0;

        final LocalSocketAddress address = new LocalSocketAddress(sock_file.getAbsolutePath(),
                LocalSocketAddress.Namespace.FILESYSTEM);
        LocalSocket socket = new LocalSocket();
        while (trial < maxTrial) {
            try {
                Thread.sleep(500);
                socket.connect(address);
                socket.setFileDescriptorsForSend(fdArray);
                // A byte has to be written because descriptors set for sending go out only with
                // the next write.
                socket.getOutputStream().write(42);
                break;
            } catch (Exception e) {
                trial += 1;
            }
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Success on the third trial leaves trial at 2, and 2 < 5 gives true. Five failures leave
        // trial at 5, which gives false.
        return trial < maxTrial;
    }

    public void killProcesses() {
        // Each name is tried as a pid file named name + "-vpn.pid" under getFilesDir, e.g. "pdnsd"
        // reads pdnsd-vpn.pid.
        String[] processNames = {"ss-local", "ss-tunnel", "pdnsd", "tun2socks", "stunnel", "ssr", "ssr-tunnel"};
        for (String processName: processNames) {
            try {
                File file = new File(getFilesDir() + "/" + processName + "-vpn.pid");
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

                String pidLine = bufferedReader.readLine();
                bufferedReader.close();
                // A missing file or empty first line throws here, and the catch skips to the pkill
                // in finally.
                int pid = Integer.parseInt(pidLine);
                android.os.Process.killProcess(pid);
                String pid_cmd = "kill -9 " + pid;
                net.android.tunneling.System.exec(pid_cmd);
                if (!file.delete()) {
                    net.android.tunneling.System.exec("rm -rf " + file.getAbsolutePath());
                }
            } catch (Exception e) {
            } finally {
                // Runs for every name whether or not the pid file existed, so processes without a
                // readable pid file are still killed by name.
                net.android.tunneling.System.exec("pkill -9 " + processName);
            }
        }

        try {
            // vpnThread is null if shadowsocksR mode never ran; the resulting exception is
            // swallowed.
            vpnThread.stopThread();
        } catch (Exception e) {}

        try {
            // The fields are set to null in finally even when stop throws, so a later connect
            // starts fresh.
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
        } catch (Exception e) {

        } finally {
            mJsocksRunnable = null;
            mJsocksThread = null;
        }

        try {
            if (mJsocksNative != null)
                mJsocksNative.stop();

        } finally {
            mJsocksNative = null;
        }

        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mConnection = null;
        isConnected = false;

        // Stopping the service here means every disconnect, including a failed descriptor send,
        // ends the service. Listeners are told only after the state is cleared.
        this.stopSelf();

        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * println adds a trailing newline after the config. If the file cannot be opened, the error is
     * only printed, and the caller still starts the daemon with whatever file is there.
     */
    private void printToFile(File f, String data) {
        try {
            PrintWriter printWriter = new PrintWriter(f);
            printWriter.println(data);
            printWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the parts with single spaces and leaves one trailing space, e.g. {"a","-c","f"} gives
     * "a -c f ". The result is passed to exec as one string.
     */
    private String makeCommand(String[] cmd) {
        String string = "";
        for (int i = 0; i < cmd.length; i++) {
            string += cmd[i] + " ";
        }
        return string;
    }
}
