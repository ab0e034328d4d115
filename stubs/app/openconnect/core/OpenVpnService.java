/*
 * Stand-in for the OpenConnect engine's service (not served here; it builds no tunnel). A started
 * profile is connecting (4), then connected (5) when its server ("host" or "host:port", port 443 by
 * default) answers on TCP, or disconnected (6) when it doesn't. Bound connectors hear each state
 * on the main thread.
 */
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import engine.Reachability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one current profile and an int state. onStartCommand probes the server on a worker thread,
 * and the posted result is applied only while that profile is still current and still connecting,
 * so stopVPN or a newer start wins.
 */
public class OpenVpnService extends Service {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private int state = STATE_DISCONNECTED;
    private VpnProfile current;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile == null) return START_NOT_STICKY;
        current = profile;
        setState(STATE_CONNECTING);
        new Thread(() -> {
            boolean up = Reachability.reach(profile.server, 443);
            mainThread.post(() -> {
                if (current == profile && state == STATE_CONNECTING) setState(up ? STATE_CONNECTED : STATE_DISCONNECTED);
            });
        }).start();
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return state;
    }

    public String getConnectionStateName() {
        switch (state) {
            case STATE_CONNECTING:
                return "CONNECTING";
            case STATE_CONNECTED:
                return "CONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    public void stopVPN() {
        setState(STATE_DISCONNECTED);
    }

    private void setState(int newState) {
        state = newState;
        for (VPNConnector connector : connectors) connector.onUpdate(this);
    }
}
