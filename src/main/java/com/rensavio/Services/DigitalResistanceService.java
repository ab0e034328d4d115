/*
 * Runs a bound and started Android service that launches a local proxy daemon (the ss-local, ssr
 * or stunnel native binary) on mLocalPort, using parameters carried in start-intent extras, and
 * tears it down on a disconnect event. onStartCommand copies the extras into fields. One start
 * method then writes a config file into the app's files directory, executes the binary, posts a
 * foreground notification and reports EVENT_SUCCESS with the port. killProcesses finds each daemon
 * through its pid file, kills it, stops any JSocks thread and reports EVENT_NOTCONNECTED. Clients
 * bind through LocalBinder and register one IDigitalResistanceService callback that receives these
 * events.
 */
package com.rensavio.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;
import com.rensavio.Activities.MainActivity;
import com.rensavio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Locale;

import org.json.JSONObject;

public class DigitalResistanceService extends Service {

    /**
     * Holds the extra keys read by onStartCommand, the MODE_ values that pick a daemon, and the
     * EVENT_ values passed as the callback's event argument. EVENT_KEY carries EVENT_CONNECT or
     * EVENT_DISCONNECT.
     */
    public static class ServiceKeys {
        public static final String MODE_KEY = "MODE_KEY";
        public static final String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String MODE_SHADOWSOCKSR = "CONNECT_SHADOWSOCKSR";

        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
        public static final String EVENT_ERROR = "EVENT_ERROR";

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
    }

    private static final String mTag = "DigitalResistance";
    /**
     * Id passed to startForeground, so each later start replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1048576;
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
    private JSocks mJsocksRunnable;
    private Thread mJsocksThread;
    private String ChannelID = "";
    /**
     * Single registered listener. It is null while none is registered, which notifyCallback
     * checks.
     */
    private IDigitalResistanceService mCallback;

    /**
     * Local port that every daemon is told to listen on, and the value sent with EVENT_SUCCESS.
     */
    private int mLocalPort = 8001;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set true right after a daemon command is issued, without checking that the process came up.
     * killProcesses sets it false.
     */
    private boolean isConnected = false;

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Binder returned to same-process clients so they can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * Immediately replays the current state to the new listener: the local port with EVENT_SUCCESS
     * when connected, otherwise an empty result with EVENT_NOTCONNECTED. cb must be non-null,
     * since it is called directly.
     */
    public void registerCallback(IDigitalResistanceService cb) {
        mCallback = cb;
        if (isConnected) {
            cb.onResistanceServiceMessage(String.valueOf(mLocalPort), DigitalResistanceService.ServiceKeys.EVENT_SUCCESS);
        } else {
            cb.onResistanceServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
        }
    }

    private void notifyCallback(String result, String event) {
        if (mCallback != null) {
            mCallback.onResistanceServiceMessage(result, event);
        }
    }

    class JSocks implements Runnable {
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;
        public ProxyServer ProxyServer;

        public JSocks(int lport, int rport, String username, String password) {
            LPort = lport;
            RPort = rport;
            User = username;
            Pass = password;
        }

        public ProxyServer getProxyServer() {
            return ProxyServer;
        }

        private boolean startJsocksServer(int LocalPort, int RemotePort, String Username, String Password) {
            try {
                IdentAuthenticator ident = new IdentAuthenticator();
                InetRange allow = new InetRange();
                allow.add(".");
                ident.add(allow, null);
                ProxyServer = new ProxyServer(ident);
                // The credentials are joined with a colon, so "bob" and "pw" give "bob:pw".
                String hauth = String.format("%s:%s", Username, Password);
                ProxyServer.setHttpProxy("127.0.0.1", RemotePort, hauth);
                // Any failure is printed and reported as false, a result that run ignores.
                ProxyServer.start(LocalPort);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void run() {
            startJsocksServer(LPort, RPort, User, Pass);
        }
    }

    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, so on older releases ChannelID keeps
        // its initial value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = createNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an intent without extras does nothing. An
        // intent with extras but no EVENT_KEY counts as a disconnect.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String event = extras.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (event.equals(ServiceKeys.EVENT_CONNECT)) {
                // With no mode given it defaults to Shadowsocks.
                String mode = extras.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKS);
                mRemoteServer = extras.getString(ServiceKeys.REMOTE_SERVER);
                // getInt yields 0 when REMOTE_PORT is missing.
                mRemotePort = extras.getInt(ServiceKeys.REMOTE_PORT);
                mRemoteEncryption = extras.getString(ServiceKeys.REMOTE_ENCRYPTION);
                mRemotePassword = extras.getString(ServiceKeys.REMOTE_PASSWORD);

                // Only the SSR mode reads the protocol and obfs extras. An unknown mode stores the
                // fields but starts nothing.
                if (mode.equals(ServiceKeys.MODE_SHADOWSOCKSR)) {
                    mRemoteObfs = extras.getString(ServiceKeys.REMOTE_OBFS);
                    mRemoteObfsParam = extras.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    mRemoteProtocol = extras.getString(ServiceKeys.REMOTE_PROTOCOL);
                    mRemoteProtocolParam = extras.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    startSpeedPlusDaemon();
                } else if (mode.equals(ServiceKeys.MODE_SHADOWSOCKS)) {
                    startShadowsocksDaemon();
                } else if (mode.equals(ServiceKeys.MODE_STUNNEL)) {
                    startStunnelDaemon();
                }

            } else if (event.equals(ServiceKeys.EVENT_DISCONNECT)) {
                killProcesses();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    /**
     * Replaces any running JSocks thread. It stops the old server, interrupts and joins the thread
     * while ignoring any error, then starts a new server on mLocalPort that chains to port 9002.
     */
    private void startSocksDaemon() {
        try {
            if (mJsocksThread != null && mJsocksRunnable != null) {
                mJsocksRunnable.getProxyServer().stop();
                mJsocksThread.interrupt();
                mJsocksThread.join();
                mJsocksThread = null;
            }
        } catch (Exception ignored) {
        }

        mJsocksRunnable = new JSocks(mLocalPort, 9002, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    private void startStunnelDaemon() {
        String config = String.format(Locale.ENGLISH,
                "pid = %s\n" +
                        "[proxy]\n" +
                        "accept = 127.0.0.1:%d\n" +
                        "connect = %s:%d\n" +
                        "client = yes\n",
                getFilesDir().getPath() + "/stunnel-telegram.pid", mLocalPort, mRemoteServer, mRemotePort);
        File fConfig = new File(getFilesDir().getPath() + "/stunnel-telegram.conf");

        printToFile(fConfig, config);

        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";

        // The launch result is not checked; success is reported as soon as the command has been
        // issued.
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, command);
        showNotification();
        isConnected = true;
        notifyCallback(String.valueOf(mLocalPort),DigitalResistanceService.ServiceKeys.EVENT_SUCCESS);
    }

    public void killProcesses() {
        // Each name maps to <name>-telegram.pid in the files directory, matching the pid paths the
        // start methods use. For "ssr" the file is ssr-telegram.pid.
        String[] processes = {"ss-local", "ssr", "stunnel"};
        for (String proc : processes) {
            try {
                File pidFile = new File(getFilesDir().getPath() + "/" + proc + "-telegram.pid");
                // A missing pid file or an unparsable first line throws, which silently skips that
                // name.
                BufferedReader br = new BufferedReader(new FileReader(pidFile));
                Integer pid = Integer.valueOf(br.readLine());
                br.close();
                // The pid is killed three ways: Process.killProcess, kill -9 through the shell
                // helper, and pkill on lib<name>.so (for example libstunnel.so). The pid file is
                // then deleted, so a later call finds nothing to kill.
                android.os.Process.killProcess(pid);

                net.android.tunneling.System.exec("kill -9 " + pid);
                net.android.tunneling.System.exec("pkill -9 lib" + proc + ".so");

                pidFile.delete();

            } catch (Exception e) {
            }
        }

        // When no JSocks server was started, these calls throw and the error is swallowed. The
        // finally block still clears both references.
        try {
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
            mJsocksThread.join();
        } catch (Exception e) {
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }
        isConnected = false;
        // stopSelf runs before the callback, but mCallback is left in place, so the listener still
        // hears EVENT_NOTCONNECTED.
        stopSelf();
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * PrintWriter creates or truncates the file, and println adds a trailing newline. A
     * FileNotFoundException is only printed, so the caller still launches the daemon.
     */
    private void printToFile(File file, String data) {
        try {
            PrintWriter pr = new PrintWriter(file);
            pr.println(data);
            pr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the parts with a space after each one, so {"a","-u"} gives "a -u " with a trailing
     * space.
     */
    private String makeCommand(String[] cmd) {
        String command = "";
        for (int i = 0; i < cmd.length; i++) {
            command += cmd[i] + " ";
        }
        return command;
    }

    private void startSpeedPlusDaemon() {
        // JSONObject.quote escapes each value, so a quote or backslash in one keeps the config valid.
        String config = String.format(Locale.ENGLISH,
                "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}",
                JSONObject.quote(mRemoteServer), mRemotePort, mLocalPort, JSONObject.quote(mRemotePassword), JSONObject.quote(mRemoteEncryption), JSONObject.quote(mRemoteProtocol), JSONObject.quote(mRemoteObfs), JSONObject.quote(mRemoteObfsParam), JSONObject.quote(mRemoteProtocolParam));

        File config_file = new File(getFilesDir().getPath() + "/ssr-telegram.conf");
        printToFile(config_file, config);
        // Arguments are -u, then -c with the config path, then -f with the pid file path that
        // killProcesses reads back.
        String[] cmd = {getApplicationInfo().nativeLibraryDir + "/libssr.so", "-u", "-c", getFilesDir().getPath() + "/ssr-telegram.conf", "-f ", getFilesDir().getPath() + "/ssr-telegram.pid"};

        Log.d(mTag, makeCommand(cmd));

        net.android.tunneling.System.exec(makeCommand(cmd));
        Log.v(mTag, "[+] SpeedPlus For Telegram Has been Started.");

        // isConnected is set before the notification and callback, so a listener reacting to
        // EVENT_SUCCESS already sees it true.
        isConnected = true;
        showNotification();

        notifyCallback(String.valueOf(mLocalPort),DigitalResistanceService.ServiceKeys.EVENT_SUCCESS);
    }

    private void startShadowsocksDaemon() {
        // Uses the same escaping as the SSR config, without the protocol and obfs keys.
        String config = String.format(Locale.ENGLISH,
                "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600}",
                JSONObject.quote(mRemoteServer), mRemotePort, mLocalPort, JSONObject.quote(mRemotePassword), JSONObject.quote(mRemoteEncryption));

        File config_file = new File(getFilesDir().getPath() + "/ss-local-telegram.conf");
        printToFile(config_file, config);
        String[] cmd = {getApplicationInfo().nativeLibraryDir + "/libss-local.so", "-u", "-b", "127.0.0.1", "-t", "600", "-c", getFilesDir().getPath() + "/ss-local-telegram.conf", "-f ", getFilesDir().getPath() + "/ss-local-telegram.pid"};

        Log.d(mTag, makeCommand(cmd));

        net.android.tunneling.System.exec(makeCommand(cmd));
        Log.v(mTag, "[+] ShadowSocks Telegram Has been Started.");

        isConnected = true;
        showNotification();

        notifyCallback(String.valueOf(mLocalPort),DigitalResistanceService.ServiceKeys.EVENT_SUCCESS);
    }

    private void showNotification() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=" + mLocalPort));
        // Both PendingIntents use request code 0, but their intents differ in action and data, so
        // they stay separate. FLAG_UPDATE_CURRENT refreshes the stored intent, for example when
        // the port changes.
        PendingIntent configBtn = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, ChannelID)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText("Service is Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.dot, "Configure Proxy", configBtn);

        Notification notification = mBuilder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private String createNotificationChannel() {
        // The id is the class's toString, "class
        // com.rensavio.Services.DigitalResistanceService".
        String id = this.getClass().toString();
        String name = "Proxy Channel";

        // IMPORTANCE_HIGH matches the builder's PRIORITY_HIGH, which releases before O use instead
        // of the channel setting.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return id;
    }

}
