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
            ProfileManager.setConntectedVpnProfileDisconnected(OpenVPNService.this);
            setState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }

    @Override
    public void onDestroy() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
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
                post(profile, "WAIT", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            } catch (Exception e) {
                post(profile, "NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
                return;
            }
            boolean up = Reachability.reach(profile.mServerName + ":" + profile.mServerPort, profile.mServerPort);
            post(profile, up ? "CONNECTED" : "NOPROCESS", up ? ConnectionStatus.LEVEL_CONNECTED : ConnectionStatus.LEVEL_NOTCONNECTED);
        }).start();
        return START_NOT_STICKY;
    }

    /** A state of the start under way; dropped once the profile is stopped or replaced. */
    private void post(VpnProfile profile, String state, ConnectionStatus level) {
        mainThread.post(() -> {
            if (ProfileManager.getConnectedVpnProfile() == profile) setState(state, level);
        });
    }

    private void setState(String state, ConnectionStatus level) {
        VpnStatus.updateStateString(state, level);
    }
}
