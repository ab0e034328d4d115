/*
 * Stand-in for the strongSwan engine's state service (not served here; it builds no tunnel).
 * connect() takes the bundle of Strongswan.createProfile: the profile is connecting, then connected
 * when its gateway ("host" or "host:port", port 500 by default) answers on TCP, or disabled with
 * an error when it doesn't. Listeners hear each change on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import engine.Reachability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * connect looks up the profile by its "_uuid" bundle string, throwing IllegalArgumentException
 * when it is unknown, and probes the gateway on a worker thread; the result applies only if that
 * profile is still current and connecting. setState updates at once but posts listener calls to
 * the main thread.
 */
public class VpnStateService extends Service {
    public enum State {DISABLED, CONNECTING, CONNECTED, DISCONNECTING}

    public enum ErrorState {NO_ERROR, UNREACHABLE}

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfile wanted = new VpnProfileDataSource(this).open().getVpnProfile(profileInfo.getString("_uuid"));
        if (wanted == null) throw new IllegalArgumentException("unknown profile");
        profile = wanted;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        new Thread(() -> {
            boolean up = Reachability.reach(wanted.getGateway(), 500);
            mainThread.post(() -> {
                if (profile == wanted && state == State.CONNECTING)
                    setState(up ? State.CONNECTED : State.DISABLED, up ? ErrorState.NO_ERROR : ErrorState.UNREACHABLE);
            });
        }).start();
    }

    public void disconnect() {
        if (state != State.DISABLED) setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        mainThread.post(() -> {
            for (VpnStateListener listener : listeners) listener.stateChanged();
        });
    }
}
