/*
 * Stand-in for the OpenVPN engine's service (not served here; it builds no tunnel). A started
 * profile goes to "server replied" once its host resolves, then to connected when the host answers
 * on TCP at the profile's port, or to not connected when it doesn't. States reach the listeners on
 * the main thread.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

import engine.Reachability;

import java.net.InetAddress;

public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE_UUID";
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            setState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            setState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE));
        if (profile == null) return START_NOT_STICKY;
        ProfileManager.setConnectedVpnProfile(profile);
        setState("CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> {
            try {
                InetAddress.getByName(profile.mServerName);
                mainThread.post(() -> setState("WAIT", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
            } catch (Exception e) {
                mainThread.post(() -> setState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED));
                return;
            }
            boolean up = Reachability.reach(profile.mServerName + ":" + profile.mServerPort, profile.mServerPort);
            mainThread.post(() -> setState(up ? "CONNECTED" : "NOPROCESS",
                    up ? ConnectionStatus.LEVEL_CONNECTED : ConnectionStatus.LEVEL_NOTCONNECTED));
        }).start();
        return START_NOT_STICKY;
    }

    private void setState(String state, ConnectionStatus level) {
        VpnStatus.updateStateString(state, level);
    }
}
