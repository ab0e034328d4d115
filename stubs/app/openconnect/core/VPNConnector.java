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
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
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

    /** Stops hearing the service's states; the service itself is left to the caller. */
    public void stop() {
        if (service != null) service.connectors.remove(this);
    }

    public void unbind() {
        stop();
        context.unbindService(connection);
    }

    /** The stand-in shows no dialogs of its own, so there is none to close. */
    public void stopActiveDialog() {
    }
}
