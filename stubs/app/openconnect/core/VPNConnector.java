/*
 * Stand-in for the OpenConnect engine's connector (not served here): binds to OpenVpnService and
 * hands each of its states to onUpdate, the first one as soon as it is bound.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context context;
    private boolean unbound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (unbound) return;
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean activityIsForeground) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /**
     * The stand-in's connector runs no work of its own (no polling, no dialog), so there is nothing
     * to stop: it hears the service's states while bound, and a connect retried from the same
     * screen is heard too. The service itself is left to the caller.
     */
    public void stop() {
    }

    public void unbind() {
        unbound = true;
        if (service != null) service.connectors.remove(this);
        context.unbindService(connection);
    }

    /** The stand-in shows no dialogs of its own, so there is none to close. */
    public void stopActiveDialog() {
    }
}
