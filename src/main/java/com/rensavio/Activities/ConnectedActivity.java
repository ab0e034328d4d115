/*
 * Shows the connected-state screen: it fills the server name, flag and connection time from saved
 * preferences, then refreshes the time every 100 ms on a Handler loop. In onResume it binds the
 * proxy, resistance, OpenVPN and strongSwan services and builds a VPNConnector, and onPause
 * unbinds them again. Each backend's listener sends the user back to MainActivity through
 * showNotConnected, but only when the saved current service names that backend. The disconnect
 * button, and a remote status JSON whose disabled flag is true, both call stopVPN, which shuts
 * down every backend it holds and not just the active one.
 */
package com.rensavio.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.rensavio.R;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.IDigitalResistanceService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.NetworkMonitor;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService, IDigitalResistanceService {
    TextView mDuration, mCurrentServer;
    ImageView mFlag, mDisconnectButton;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onPause, so stopVPN
     * calls it inside try/catch.
     */
    protected ProxyVPNService mProxyService;
    protected DigitalResistanceService mDigitalResistanceService;
    /**
     * Created on the main thread with the activity, so onTimerTick runs on the UI thread and may
     * touch views.
     */
    Handler mDurationTimer = new Handler();
    /**
     * After the bind completes, this activity is registered as the service's callback, so
     * onProxyVPNServiceMessage receives its events.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName names, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the service process dies unexpectedly; the callback is unregistered
            // before the reference is cleared.
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };
    /**
     * Also registers this activity for onResistanceServiceMessage. If the service already reports
     * a connection, a dialog offers to open a link that configures a local SOCKS proxy on port
     * 8001.
     */
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName names, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);

            // The service is bound again in every onResume, so this dialog can reappear each time
            // the screen comes back while connected.
            if (mDigitalResistanceService.isConnected()) {
                DialogTools.showMessage(ConnectedActivity.this,
                        "Tap on Configure proxy to set proxy for your telegram",
                        "Telegram Proxy", "Configure Proxy", (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8001"));
                            startActivity(intent);
                        }, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };
    /**
     * Rebuilt in each onResume, unbound in onPause and set to null in onDestroy; stopVPN and
     * onPause tolerate a null here through their try/catch.
     */
    private VPNConnector mConn;
    /**
     * Listens to the OpenVPN library's status. It reacts only when the saved service is "openvpn",
     * so status changes from that library are ignored while another backend is in use.
     */
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId,
                                ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn")) {
                    showNotConnected();
                }
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {

        }
    };
    /**
     * Set by mConnection; stopVPN calls it only when it is non-null.
     */
    protected IOpenVPNServiceInternal mService;
    private VpnStateService mStrongSwanVPNService;
    /**
     * When the bind completes, the listener is attached only if strongSwan is not DISABLED. If it
     * is already DISABLED and the saved service is "ikev2", the tunnel is already down, so the
     * screen leaves at once.
     */
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService != null && !mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED))
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            else if (getLastService().toLowerCase().equals("ikev2"))
                showNotConnected();
        }
    };
    /**
     * Logs each state and error change. When the saved service is "ikev2" and the state reaches
     * DISABLED, it returns to MainActivity.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            if (getLastService().toLowerCase().equals("ikev2") && mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                showNotConnected();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity pass through the ViewPump
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        mDisconnectButton = findViewById(R.id.btnConnect);
        mDuration = findViewById(R.id.txtDuration);
        mCurrentServer = findViewById(R.id.txtSelectedCountry);
        mFlag = findViewById(R.id.imgCountryFlag);
        // Fills the field immediately so it is not blank before the first timer tick.
        mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
        mCurrentServer.setText(SharedPreferenceHelper.getSelectedServerName(ConnectedActivity.this));
        findViewById(R.id.imgSettings).setOnClickListener(
                v -> startActivity(new Intent(this, ProfileActivity.class))
        );
        // getBitmap returns null when the asset is missing, which leaves the flag view empty.
        mFlag.setImageDrawable(getBitmap(SharedPreferenceHelper.getSelectedFlag(this)));
        mDisconnectButton.setOnClickListener((v) -> {
            stopVPN();
        });
        // The first tick runs after 500 ms; onTimerTick then reposts itself.
        mDurationTimer.postDelayed(onTimerTick, 500);


        // This replaces the listener set a few lines above on the same view, so tapping the
        // settings icon opens the end drawer instead of ProfileActivity.
        findViewById(R.id.imgSettings).setOnClickListener(v -> {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        });

        // The callbacks run on an OkHttp worker thread. Only a body that parses as JSON and has
        // disabled set to true stops the VPN and closes the screen. Network failures, bad JSON or
        // a missing disabled key are all swallowed by the empty handlers.
        HttpService.getHttpClientClearText().newCall(new Request.Builder().url("https://status.example/raw/irspdy.json").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final JSONObject result = new JSONObject(response.body().string());
                    if (result.getBoolean("disabled")) {
                        stopVPN();
                        finish();
                    }
                } catch (Exception e) {
                }

            }
        });
        // This only stores the kill-switch preference; turning the switch does not start or stop
        // the kill switch here.
        SwitchCompat swKillSwitch = ((DrawerLayout) findViewById(R.id.drawer_layout)).findViewById(R.id.sw_killswitch);
        swKillSwitch.setChecked(SharedPreferenceHelper.getSharedPreferenceBoolean(this, "SHOULD_ENABLE_KS", false));
        swKillSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            SharedPreferenceHelper.setSharedPreferenceBoolean(this, "SHOULD_ENABLE_KS", b);
        });

    }

    /**
     * Opens an activity chosen by the tapped view's id, and opens nothing for any other id. The
     * drawer is closed afterwards whenever it is open.
     */
    public void OnMenuClicked(View view) {
        switch (view.getId()) {
            case R.id.nav_state:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.nav_perapp:
                startActivity(new Intent(this, PerAppActivity.class));
                break;
            case R.id.nav_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.nav_support:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
    }

    /**
     * Back first closes an open end drawer, and leaves the activity only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Re-reads the saved connection-time string every 100 ms. The loop stops only when onPause
     * removes the callback.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100L);
        }
    };

    /**
     * Casts the OpenVPN binder to the internal interface that stopVPN uses to stop the tunnel.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (IOpenVPNServiceInternal) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Loads flags/<lowercased name>.png from assets; for example, "DE" becomes flags/de.png. It
     * returns null when the file cannot be opened or read.
     */
    private Drawable getBitmap(String flagName) {
        Drawable d = null;
        InputStream ims = null;
        try {
            // get input stream
            ims = getAssets().open("flags/" + flagName.toLowerCase() + ".png");
            // load image as Drawable
            d = Drawable.createFromStream(ims, null);
            ims.close();
        } catch (IOException ex) {
            return null;
        }
        return d;
    }

    /**
     * Stops the network watcher, clears the KS_IS_ENABLED flag and stops BlackholeService, in that
     * order.
     */
    void stopKillSwitch() {
        NetworkMonitor.INSTANCE.stopWatcher();
        SharedPreferenceHelper.setSharedPreferenceBoolean(this, "KS_IS_ENABLED", false);
        BlackholeService.Companion.stop(this);
    }

    /**
     * Each backend is stopped in its own try block, so a null field or an unbound service does not
     * block the steps after it. The order is: kill switch, proxy, resistance, strongSwan,
     * OpenConnect through mConn, OpenVPN through its binder, then the OpenVPN profile is marked
     * disconnected and the service is stopped with the disconnect action. It ends by returning to
     * MainActivity.
     */
    void stopVPN() {
        stopKillSwitch();
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ex) {
        }

        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ex) {
        }

        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception ex) {
        }

        try {
            mConn.stop();
            mConn.service.stopVPN();
        } catch (Exception ex) {
        }

        try {
            if (mService != null) {
                mService.stopVPN(false);
            }
        } catch (Exception ex) {

        }

        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ex) {

        }


        showNotConnected();
    }

    /**
     * CLEAR_TOP with NEW_TASK brings the existing MainActivity forward and removes the activities
     * above it. This activity then finishes. Several listeners can call it.
     */
    private void showNotConnected() {
        Intent intent = new Intent(ConnectedActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Callers lowercase this value and compare it with a backend name, so that only the active
     * backend's disconnect events close the screen.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getCurrentService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each bind here has a matching unbind in onPause, so the bindings live only while the
        // screen is in the foreground.
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, BIND_AUTO_CREATE);
        //Start openvpn service
        Intent openVpnIntent = new Intent(this, OpenVPNService.class);
        openVpnIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(openVpnIntent, mConnection, BIND_AUTO_CREATE);
        mDurationTimer.postDelayed(onTimerTick, 100);
        //show the relevant screen
        mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (service.getConnectionState() == 6) {
                    if (getLastService().toLowerCase().equals("cisco")) {
                        ConnectedActivity.this.showNotConnected();
                    }
                }
            }
        };
        try {
            // Checks the last level the OpenVPN library recorded, so a disconnect that happened
            // while this screen was paused is still noticed for "openvpn" or "sslvpn".
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED && (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn")))
                showNotConnected();
            VpnStatus.addStateListener(stateListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        bindService(new Intent(this, VpnStateService.class), mStrongSwanServiceConnection, BIND_AUTO_CREATE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mConn = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws if the connection is not bound, so each unbind is wrapped and a
        // failure cannot skip the steps after it.
        try {
            if (mProxyService != null) mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ex) {
        }
        try {
            if (mDigitalResistanceService != null) mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ex) {
        }
        mDurationTimer.removeCallbacks(onTimerTick);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception ex) {

        }
        try {
            mConn.unbind();
            mConn.stopActiveDialog();
        } catch (Exception ex) {
        }
        try {
            unbindService(mConnection);
        } catch (Exception ex) {
        }

        // strongSwan is unbound only when its binding delivered a service, because its listener
        // has to be removed from that instance.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            unbindService(mStrongSwanServiceConnection);
        }
    }

    /**
     * Reacts only to EVENT_NOTCONNECTED, and only when the saved service is "stunnel" or
     * "powervpn".
     */
    @Override
    public void onProxyVPNServiceMessage(String message, String event) {
        if (event.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("stunnel") || getLastService().toLowerCase().equals("powervpn")) {
                showNotConnected();
            }
        }
    }

    /**
     * Reacts only to EVENT_NOTCONNECTED while the saved service is "socks5".
     */
    @Override
    public void onResistanceServiceMessage(String message, String event) {
        if (event.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("socks5")) {
                showNotConnected();
            }
        }
    }
}
