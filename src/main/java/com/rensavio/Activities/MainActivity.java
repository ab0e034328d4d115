/*
 * Drives the main VPN screen. It first checks that the shared user, service and settings data are
 * loaded, then fills a service spinner and a server list from that data. On a connect tap it gets
 * Android's VPN consent and dispatches to one of six connect routines, keyed by the lowercased
 * service name. Each protocol reports back through its own channel: bound-service callbacks for
 * the proxy and resistance services, a VpnStatus listener for OpenVPN, a VpnStateService listener
 * for IKEv2, and a VPNConnector subclass for Cisco. These paths end either on the connected screen
 * or in stopVPN plus a reset of the button. Services are bound in onResume and released in
 * onPause, so the listeners only react while the activity is in the foreground.
 */
package com.rensavio.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.airbnb.lottie.LottieAnimationView;
import com.creageek.segmentedbutton.SegmentedButton;
import com.google.android.material.navigation.NavigationView;
import com.rensavio.Adapters.CountriesAdapter;
import com.rensavio.BuildConfig;
import com.rensavio.Adapters.ServiceSpinnerAdapter;
import com.rensavio.R;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.IDigitalResistanceService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.NetworkMonitor;
import com.rensavio.Services.OpenVPN;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.Strongswan;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SegmentHelper;
import com.rensavio.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Implements both service callback interfaces so the bound ProxyVPNService and
 * DigitalResistanceService can report EVENT_SUCCESS or EVENT_ERROR back to this activity once it
 * registers itself with them.
 */
public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService, NavigationView.OnNavigationItemSelectedListener {

    /**
     * One request code serves both the system VPN consent screen and the direct onActivityResult
     * call made when consent already exists, so both routes reach the same connect code.
     */
    private static final int VPN_REQUEST = 16386;

    TextView mStatusText;
    Spinner mServicesSpinnerView;
    RecyclerView mServersRecyclerView;
    /**
     * True from a connect tap until the attempt is cancelled or dismissConnecting runs; the button
     * click reads it to choose between starting and stopping.
     */
    boolean mIsConnecting;
    LottieAnimationView mConnectButton;
    /**
     * Set when a protocol reports an intermediate stage (OpenVPN server replied, strongSwan
     * connecting, Cisco state 4). The listeners treat a later disconnected or failed state as an
     * error only while this is true, so disconnect events seen before an attempt gets going are
     * ignored.
     */
    boolean mInitiated = false;
    ConstraintLayout mLoadingLayout;
    /**
     * Filled by the LocalBinder in mProxyServiceConnection; null until the bind completes, which
     * is why stopVPN wraps every use in try.
     */
    private ProxyVPNService mProxyService;
    private DigitalResistanceService mDigitalResistanceService;

    /**
     * Set only between onServiceConnected and onServiceDisconnected of mOpenVPNConnection; stopVPN
     * checks it for null before use.
     */
    private IOpenVPNServiceInternal mOpenVPNService;
    /**
     * Recreated on each onResume and unbound in onPause, so its onUpdate only fires while the
     * screen is in front.
     */
    private VPNConnector mCiscoConnector;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Every view inflated by this activity passes through ViewPump because the base context is
        // wrapped before attachment.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws for a connection that is not bound, and onPause may already have
        // released some of these. All four calls share one try, so an exception ends the calls
        // that follow it.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception ignored) {
        }
        mCiscoConnector = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mIsConnecting = false;
        mLoadingLayout = findViewById(R.id.loading);
        // A very large Z keeps the loading overlay above every other view while it is shown;
        // tapping it resets the connect state.
        ViewCompat.setZ(mLoadingLayout, 99999);
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.setOnClickListener(v -> dismissConnecting());
        // All data on this screen comes from StaticContext. If any of the three is null, the
        // splash screen is opened and this activity returns before any view below is looked up.
        if (StaticContext.User == null
                || StaticContext.Services == null
                || StaticContext.Settings == null) {
            showSplashScreen();
            return;
        }

        mServicesSpinnerView = findViewById(R.id.spnServices);
        mServersRecyclerView = findViewById(R.id.rcCountries);
        mConnectButton = findViewById(R.id.btnConnect);
        ImageView mDrawerMenuButton = findViewById(R.id.btnMenu);
        mStatusText = findViewById(R.id.txtStatus);

        // The same button both starts and cancels: a tap while connecting stops every protocol and
        // resets the button, otherwise a new attempt begins with mInitiated cleared.
        mConnectButton.setOnClickListener(v -> {
            try {
                if (mIsConnecting) {
                    mIsConnecting = false;
                    stopVPN();
                    dismissConnecting();
                } else {
                    mIsConnecting = true;
                    mInitiated = false;
                    Intent i;
                    // VpnService.prepare returns an Intent when the user has not yet granted VPN
                    // consent and null when consent exists. In the null case the result handler is
                    // called directly with RESULT_OK, so both branches connect through
                    // onActivityResult.
                    if ((i = VpnService.prepare(MainActivity.this)) != null) {
                        startActivityForResult(i, VPN_REQUEST);
                    } else {
                        onActivityResult(VPN_REQUEST, RESULT_OK, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The start drawer holds the menu and the server list (a server tap closes it); the
        // settings icon opens the end drawer.
        mDrawerMenuButton.setOnClickListener((v) -> ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START));
        findViewById(R.id.imgSettings).setOnClickListener((v) -> ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.END));

        View right = findViewById(R.id.nav_view_right);

        SegmentedButton segment = right.findViewById(R.id.segmented);
        SegmentHelper.INSTANCE.createSegment(segment);

        View drawer = findViewById(R.id.drawer_layout);
        SwitchCompat perAppSwitch = drawer.findViewById(R.id.sw_perapp);
        // Per-app routing defaults to on and the kill switch to off; each toggle is saved at once
        // under its key.
        perAppSwitch.setChecked(SharedPreferenceHelper.getSharedPreferenceBoolean(this, "ENABLE_PER_APP", true));
        perAppSwitch.setOnCheckedChangeListener((compoundButton, b) -> SharedPreferenceHelper.setSharedPreferenceBoolean(this, "ENABLE_PER_APP", b));
        SwitchCompat killSwitch = drawer.findViewById(R.id.sw_killswitch);
        killSwitch.setChecked(SharedPreferenceHelper.getSharedPreferenceBoolean(this, "SHOULD_ENABLE_KS", false));
        killSwitch.setOnCheckedChangeListener((compoundButton, b) -> SharedPreferenceHelper.setSharedPreferenceBoolean(this, "SHOULD_ENABLE_KS", b));
        // bindData needs the spinner and recycler fields assigned above, so it must stay after the
        // findViewById calls.
        bindData();


        // The exemption screen is only requested when the check reports false, which includes the
        // case where the check itself threw.
        if (!checkBattryIgnoring()) requestBatteryPermission();
    }


    /**
     * Returns true below Android M, where the battery optimisation API does not exist, and false
     * if the PowerManager call throws, so a failure also leads onCreate to request the exemption.
     */
    boolean checkBattryIgnoring() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? pm.isIgnoringBatteryOptimizations(getPackageName()) : true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the per-app exemption request when the app is not yet exempt, or the general battery
     * optimisation settings list when it already is. A failure to start either screen is ignored.
     */
    void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(packageName))
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                }
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each known menu id opens its activity and any other id does nothing; in both cases the start
     * drawer is closed afterwards if open.
     */
    public void OnMenuClicked(View v) {
        switch (v.getId()) {
            case R.id.nav_logout: {
                startActivity(new Intent(this, LogoutActivity.class));
            }
            break;
            case R.id.nav_password: {
                startActivity(new Intent(this, ChangePasswordActivity.class));
            }
            break;

            case R.id.nav_perapp: {
                startActivity(new Intent(this, PerAppActivity.class));
            }
            break;

            case  R.id.nav_support: {
                startActivity(new Intent(this, ContactUsActivity.class));
            }
            break;

            case R.id.nav_state: {
                startActivity(new Intent(this, ProfileActivity.class));
            }
            break;

            default:
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the start drawer first, then the end drawer, and only leaves the activity
        // when neither is open.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else if (drawer.isDrawerOpen(Gravity.END))
            drawer.closeDrawer(Gravity.END);
        else
            super.onBackPressed();
    }

    /**
     * CLEAR_TASK together with NEW_TASK drops the whole back stack, so the splash screen becomes
     * the only activity, and finish ends this one.
     */
    private void showSplashScreen() {
        final Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clears mInitiated, then replaces this screen with the connected screen; several listeners
     * below call this when their protocol reports success.
     */
    private void ShowConnectedActivity() {
        mInitiated = false;
        Intent i = new Intent(MainActivity.this, ConnectedActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }


    private DialogInterface.OnCancelListener onCancelledConnection() {
        return dialog -> {
            stopVPN();
            dialog.dismiss();
        };
    }

    /**
     * Update and message dialogs are checked before the fields are filled, and all three read
     * StaticContext.Settings or StaticContext services.
     */
    void bindData() {
        checkUpdates();
        checkMessages();
        bindFields();
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false leaves any tapped navigation item unselected.
        return false;
    }

    void bindFields() {
        List<String> services = StaticContext.getServices();
        ServiceSpinnerAdapter serviceAdapter = new ServiceSpinnerAdapter(this, services);
        mServicesSpinnerView.setAdapter(serviceAdapter);
        // Choosing a service rebuilds the server list for it. The spinner also reports its initial
        // selection after layout, so the list is filled on first display.
        mServicesSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                bindCountries(services.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        TextView serverName = findViewById(R.id.txtSelectedCountry);

        // Looks up the device's current public country through a cleartext JSON service and shows
        // it in the selected-country label.
        Request request = new Request.Builder()
                .url("http://ip-api.com/json")
                .build();

        // OkHttp runs these callbacks on a background thread, so every label change goes through
        // runOnUiThread.
        HttpService.getHttpClientClearText().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> serverName.setText("Unknown"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    // A missing country field falls back to a fixed name; a body that is not JSON
                    // is ignored and leaves the label unchanged.
                    final String country = obj.optString("country", "Iran");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverName.setText(country);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Builds the server list for one service and picks the current server: the saved country if it
     * is present, otherwise the first entry. For example, a saved "germany" matches a ServerName
     * of "Germany" because both sides are lowercased.
     */
    private void bindCountries(final String service) {
        JSONArray countries = StaticContext.getServers(service);
        CountriesAdapter adapter = new CountriesAdapter(this, countries);
        // A server tap makes it the current server, closes the start drawer and refreshes the flag
        // label without reconnecting.
        adapter.setCallback(server -> {
            StaticContext.CurrentServer = server;
            ((DrawerLayout) (findViewById(R.id.drawer_layout))).closeDrawer(Gravity.START);
            bindCountry();
        });
        mServersRecyclerView.setAdapter(adapter);
        mServersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        final String selectedCountry = SharedPreferenceHelper.getSelectedCountry(this);
        boolean isFound = false;
        for (int i = 0; i < countries.length(); i++) {
            if (countries.optJSONObject(i).optString("ServerName").toLowerCase().equals(selectedCountry.toLowerCase())) {
                StaticContext.CurrentServer = countries.optJSONObject(i);
                isFound = true;
                break;
            }
        }
        // An empty server list leaves CurrentServer as it was and shows a non-cancellable style
        // error before bindCountry runs.
        if (!isFound) {
            if (countries.length() > 0)
                StaticContext.CurrentServer = countries.optJSONObject(0);
            else
                DialogTools.showError(this, "Service is disabled", false);
        }
        bindCountry();
    }

    /**
     * Shows the ServerName of StaticContext.CurrentServer; it is called after every change to that
     * field.
     */
    void bindCountry() {
        TextView mFlagNameView = findViewById(R.id.txtFlagName);
        mFlagNameView.setText(StaticContext.CurrentServer.optString("ServerName"));
    }


    /**
     * Settings values are stored as strings and parsed here. For example, an installed
     * VERSION_CODE of 12 with AppVersion "13" shows the dialog, while "12" does not. A missing key
     * or a non-numeric value throws and is swallowed, so no dialog appears.
     */
    private void checkUpdates() {
        try {
            int currentAppVersion = BuildConfig.VERSION_CODE;
            int newAppVersion = Integer.parseInt(StaticContext.Settings.getString("AppVersion"));
            String newAppUrl = StaticContext.Settings.getString("AppUrl");
            Boolean forceUpdate = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));
            if (currentAppVersion < newAppVersion)
                DialogTools.showMessage(this, "Please update your application to the latest version", "New Update Available", "Update", (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newAppUrl));
                    startActivity(intent);
                    if (forceUpdate) {
                        d.dismiss();
                        finish();
                    }
                }, !forceUpdate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the server message only when ShowMessage is exactly "true" and MessageVersion exceeds
     * the stored MESSAGE_VERSION. The version is stored as soon as the dialog is shown, so each
     * version appears once even if it is dismissed. With stored 3 and MessageVersion "4", it shows
     * and stores 4; the next launch compares 4 > 4 and skips it.
     */
    void checkMessages() {
        try {
            if (StaticContext.Settings.getString("ShowMessage").equals("true")) {
                int messageVersion = Integer.parseInt(StaticContext.Settings.getString("MessageVersion"));
                if (messageVersion > SharedPreferenceHelper.getSharedPreferenceInt(this, "MESSAGE_VERSION", 0)) {
                    DialogTools.showMessage(this, StaticContext.Settings.getString("MessageText"), StaticContext.Settings.getString("MessageTitle"), StaticContext.Settings.getString("MessageAction"), (d, w) -> {
                        HttpService.performAction(this, "MessageUrl");
                    }, Boolean.parseBoolean(StaticContext.Settings.getString("MessageCancellable")));
                    SharedPreferenceHelper.setSharedPreferenceInt(this, "MESSAGE_VERSION", messageVersion);
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Stops the network watcher and the blackhole service; connectVPN also calls this before every
     * new attempt.
     */
    void stopKillSwitch() {
        NetworkMonitor.INSTANCE.stopWatcher();
        BlackholeService.Companion.stop(this);
    }

    /**
     * Tears down every protocol regardless of which one is active. Each block has its own try so a
     * null field or a service that is not running cannot keep the later ones from running.
     */
    void stopVPN() {
        stopKillSwitch();
        mInitiated = false;

        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ignored) {
        }
        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ignored) {
        }
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception ignored) {
        }
        try {
            mCiscoConnector.service.stopVPN();
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception ignored) {
        }

        try {
            if (mOpenVPNService != null)
                mOpenVPNService.stopVPN(false);
        } catch (Exception ignored) {
        }

        // Marks the OpenVPN profile as disconnected and sends the service its disconnect action
        // through stopService.
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the downloaded config text into a VpnProfile, fills in the stored username and
     * password, and starts it under the publisher name. Any parse or start failure shows an error
     * dialog instead.
     */
    void onOpenVPNProfile(String profile) {
        Log.d("OpenVPN", "Profile Received");
        ByteArrayInputStream in = new ByteArrayInputStream(profile.getBytes());
        InputStreamReader inputStream = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(inputStream);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(br);
            VpnProfile vp = cp.convertProfile();
            vp.mUsername = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            vp.mPassword = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
            OpenVPN.Connect(this, getResources().getString(R.string.publisher), vp);
        } catch (Exception e) {
            DialogTools.showError(this, "Unable to parse vpn profile", true);
        }
    }


    /**
     * Only EVENT_SUCCESS and EVENT_ERROR are handled; any other action string from the proxy
     * service is ignored.
     */
    @Override
    public void onProxyVPNServiceMessage(String server, String action) {
        if (action.equals("EVENT_SUCCESS"))
            ShowConnectedActivity();
        else if (action.equals("EVENT_ERROR"))
            DialogTools.showError(this, "Unable to establish VPN connection", true);
    }

    /**
     * Same handling as the proxy callback, for events sent by DigitalResistanceService.
     */
    @Override
    public void onResistanceServiceMessage(String server, String action) {
        if (action.equals("EVENT_SUCCESS"))
            ShowConnectedActivity();
        else if (action.equals("EVENT_ERROR"))
            DialogTools.showError(this, "Unable to establish VPN connection", true);
    }


    /**
     * The OpenVPN binder is cast straight to IOpenVPNServiceInternal; stopVPN uses it to stop the
     * tunnel.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mOpenVPNService = null;
        }
    };

    /**
     * Registering this activity lets the proxy service deliver its results to
     * onProxyVPNServiceMessage while the binding lasts.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ProxyVPNService.LocalBinder lb = (ProxyVPNService.LocalBinder) binder;
            mProxyService = lb.getService();
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    /**
     * Registering this activity routes DigitalResistanceService events to
     * onResistanceServiceMessage.
     */
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DigitalResistanceService.LocalBinder lb = (DigitalResistanceService.LocalBinder) binder;
            mDigitalResistanceService = lb.getService();
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    /**
     * VpnStatus reports OpenVPN states globally, so this listener acts only when the last chosen
     * service is openvpn. A typical attempt goes SERVER_REPLIED (sets mInitiated), then CONNECTED
     * (opens the connected screen). NOTCONNECTED resets the button and stops everything only after
     * SERVER_REPLIED has been seen.
     */
    VpnStatus.StateListener mOpenVPNListener = new VpnStatus.StateListener() {

        @Override
        public void updateState(String s, String s1, int i, ConnectionStatus connectionStatus) {
            if (getLastService().toLowerCase().equals("openvpn")) {
                if (connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
                    ShowConnectedActivity();
                } else if (connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED && mInitiated) {
                    runOnUiThread(() -> {
                        dismissConnecting();
                        stopVPN();
                    });
                } else if (connectionStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                    mInitiated = true;
                }
            }
            Log.d("OPENVPN", connectionStatus.name());
        }

        @Override
        public void setConnectedVPN(String s) {

        }
    };

    /**
     * Returns the service name saved by onActivityResult, lowercased by the helper; callers
     * compare it against lowercase protocol names.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getCurrentServiceLowercase(this);
    }

    /**
     * CONNECTED with NO_ERROR unregisters this listener so later state changes cannot trigger a
     * second navigation, then starts the network watcher and opens the connected screen. DISABLED
     * with an error, after a CONNECTING state and while ikev2 is selected, stops everything and
     * reruns the connect path with the same selection. Because stopVPN clears mInitiated, another
     * retry needs a fresh CONNECTING first.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED && mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                NetworkMonitor.INSTANCE.startWatcher();
                ShowConnectedActivity();
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED && !mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR) && mInitiated && getLastService().toLowerCase().equals("ikev2")) {
                stopVPN();
                onActivityResult(VPN_REQUEST, RESULT_OK, null);
            }
        }
    };

    private VpnStateService mStrongSwanVPNService;
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If strongSwan is already connected when the bind completes, the activity goes
            // straight to the connected screen; the listener is registered either way.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) binder).getService();
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)){
                    ShowConnectedActivity();
                }
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };



    /**
     * Every service is bound here and released in onPause, so the bind and unbind pairs must stay
     * symmetrical across these two methods.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);
        mCiscoConnector = new VPNConnector(this, false) {

            @Override
            public void onUpdate(OpenVpnService service) {
                // Only states 4, 5 and 6 are acted on, and only when the last chosen service is
                // cisco. State 5 opens the connected screen, 4 sets mInitiated, and 6 after 4
                // shows an error and tears everything down.
                int state = service.getConnectionState();
                Log.e("Cisco", service.getConnectionStateName());
                if (getLastService().toLowerCase().equals("cisco")) {
                    if (state == 5) {
                        ShowConnectedActivity();
                    } else if (state == 4) {
                        mInitiated = true;
                    } else if (state == 6) {
                        if (mInitiated) {
                            runOnUiThread(() -> {
                                dismissConnecting();
                                DialogTools.showError(MainActivity.this, "Unable to connect to the selected server", true);
                                stopVPN();
                            });
                        }
                    }
                }
            }
        };
        // The OpenVPN state listener is global and must be removed in onPause, otherwise it would
        // keep acting on a paused activity.
        VpnStatus.addStateListener(mOpenVPNListener);
        Intent openVpnIntent = new Intent(this, OpenVPNService.class);
        // Binding with the START_SERVICE action is what yields the binder that mOpenVPNConnection
        // casts.
        openVpnIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(openVpnIntent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, VpnStateService.class), mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Callbacks are unregistered before each unbind so the services stop calling into a paused
     * activity. mCiscoConnector is always set here because onResume runs before every onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mProxyService != null) mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ignored) {
        }
        try {
            if (mDigitalResistanceService != null) mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ignored) {
        }
        if (mCiscoConnector.service != null) {
            Log.d("Cisco", mCiscoConnector.service.getConnectionStateName());
        }
        mCiscoConnector.stopActiveDialog();
        mCiscoConnector.unbind();
        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception ignored) {
        }
        // strongSwan is unbound only if its bind completed, since unbindService on a connection
        // that is not bound throws.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            unbindService(mStrongSwanServiceConnection);
        }
    }

    /**
     * Non-200 responses and read failures produce the same error as a network failure; only a 200
     * body reaches onOpenVPNProfile, on the UI thread.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    if (response.code() == 200) {
                        String profile = response.body().string();
                        runOnUiThread(() -> onOpenVPNProfile(profile));
                    } else {
                        runOnUiThread(() -> {
                            dismissConnecting();
                            DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        dismissConnecting();
                        DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                    });
                }
            }
        };
    }

    /**
     * Stops the kill switch, then records the connection time and server name before dispatching
     * on the lowercased service name, so "OpenVPN" takes the openvpn branch. An unknown name does
     * nothing. A missing JSON key in the direct getString calls throws to the catch below, which
     * resets the button and shows an internal error.
     */
    private void connectVPN(String currentService, JSONObject server) {
        stopKillSwitch();
        SharedPreferenceHelper.setConnectionTime(this);
        SharedPreferenceHelper.setSelectedServerName(this, server.optString("ServerName"));
        try {
            switch (currentService.toLowerCase()) {
                case "openvpn":
                    connectOpenVPN(server);
                    break;
                case "cisco":
                    connectCisco(server.getString("Address"));
                    break;
                case "powervpn":
                    connectSSR(server);
                    break;
                case "ikev2":
                    connectIKEv2(server.getString("Address"));
                    break;
                case "stunnel":
                    connectStunnel(server.getString("Address"), server.getInt("Port"));
                    break;
                case "socks5":
                    connecttgproxy(server);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);
        }
    }

    /**
     * The profile uses the stored credentials. If the strongSwan service is not bound yet, the
     * exception path resets the button; progress arrives through mStrongSwanListener.
     */
    private void connectIKEv2(String hostname) {
        showConnecting();
        try {
            Bundle b = Strongswan.createProfile(MainActivity.this, SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""), SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""), hostname);
            if (mStrongSwanVPNService == null) {
                throw new Exception("Unknown Service");
            }
            mStrongSwanVPNService.connect(b, true);
            showConnecting();
        } catch (Exception e) {
            dismissConnecting();
        }
    }

    /**
     * Starts DigitalResistanceService with the server's address, port, cipher, password, protocol
     * and obfs values and empty parameter strings. A missing key is swallowed here, leaving the
     * button in its connecting state.
     */
    private void connecttgproxy(JSONObject server) {
        showConnecting();
        try {
            Intent mIntent = new Intent(this, DigitalResistanceService.class);
            mIntent.putExtra("EVENT_KEY", "CONNECT");
            mIntent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKSR");
            mIntent.putExtra("REMOTE_SERVER", server.getString("Address"));
            mIntent.putExtra("REMOTE_PORT", server.getInt("Port"));
            mIntent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
            mIntent.putExtra("REMOTE_PASSWORD", server.getString("Password"));
            mIntent.putExtra("REMOTE_PROTOCOL", server.getString("Protocol"));
            mIntent.putExtra("REMOTE_OBFS", server.getString("Obfs"));
            mIntent.putExtra("REMOTE_OBFS_PARAM", "");
            mIntent.putExtra("REMOTE_PROTOCOL_PARAM", "");
            startService(mIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends ProxyVPNService the same set of extras in CONNECT_SPEEDPLUS mode; a missing key shows
     * an invalid-server error.
     */
    private void connectSSR(JSONObject server) {
        showConnecting();
        try {
            Intent mIntent = new Intent(this, ProxyVPNService.class);
            mIntent.putExtra("EVENT_KEY", "CONNECT");
            mIntent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
            mIntent.putExtra("REMOTE_SERVER", server.getString("Address"));
            mIntent.putExtra("REMOTE_PORT", server.getInt("Port"));
            mIntent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
            mIntent.putExtra("REMOTE_PASSWORD", server.getString("Password"));
            mIntent.putExtra("REMOTE_PROTOCOL", server.getString("Protocol"));
            mIntent.putExtra("REMOTE_OBFS", server.getString("Obfs"));
            mIntent.putExtra("REMOTE_OBFS_PARAM", "");
            mIntent.putExtra("REMOTE_PROTOCOL_PARAM", "");
            startService(mIntent);
        } catch (Exception e) {
            DialogTools.showError(this, "Invalid Server!\nContact the administrator", false);
            e.printStackTrace();
        }
    }

    private void connectOpenVPN(JSONObject server) {
        // PROFILE_MODE 1, also the default, picks the UDP profile URL and any other value picks
        // TCP. A missing field yields an empty URL, which the request builder rejects with an
        // exception caught in connectVPN.
        String confUrl = SharedPreferenceHelper.getSharedPreferenceInt(this, "PROFILE_MODE", 1) == 1 ? server.optString("ProfileUrlUDP") : server.optString("ProfileUrlTCP");
        showConnecting();
        Request request = new Request.Builder().url(confUrl).build();
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());
    }

    /**
     * Creates an openconnect profile for the address and starts the service with its UUID;
     * progress comes back through mCiscoConnector.onUpdate.
     */
    private void connectCisco(String server) {
        showConnecting();
        app.openconnect.VpnProfile profile = app.openconnect.core.ProfileManager.create(server);
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra("app.openconnect.UUID", profile.getUUID().toString());
        startService(intent);
    }

    /**
     * Starts ProxyVPNService in stunnel mode with the server, port and the stored login; its
     * result arrives in onProxyVPNServiceMessage.
     */
    private void connectStunnel(String Server, int Port) {
        showConnecting();
        Intent mIntent = new Intent(this, ProxyVPNService.class);
        mIntent.putExtra("EVENT_KEY", "CONNECT");
        mIntent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        mIntent.putExtra("REMOTE_SERVER", Server);
        mIntent.putExtra("REMOTE_PORT", Port);
        mIntent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", ""));
        mIntent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "PASSWORD", ""));
        showConnecting();
        startService(mIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The service name is taken from the spinner position, and the flag and country from the
        // current server. A JSONException is only logged, and connectVPN still runs with whatever
        // was saved before it.
        if (resultCode == RESULT_OK && requestCode == VPN_REQUEST) {
            JSONObject server = StaticContext.CurrentServer;
            try {
                SharedPreferenceHelper.setCurrentService(this, StaticContext.getServices().get(mServicesSpinnerView.getSelectedItemPosition()));
                SharedPreferenceHelper.setSelectedFlag(this, server.getString("Flag"));
                SharedPreferenceHelper.setSelectedCountry(this, server.getString("ServerName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            connectVPN(getLastService(), server);
        } else if ((requestCode == 24576 || requestCode == 20480) && resultCode == RESULT_OK) {
            bindFields();
        }
    }

    /**
     * Does not set mIsConnecting; the button click sets it before the connect routines call this.
     */
    void showConnecting() {
        mStatusText.setText("Connecting");
        mConnectButton.playAnimation();
    }

    /**
     * Clearing mIsConnecting makes the next button tap start a new attempt instead of stopping
     * one.
     */
    void dismissConnecting() {
        mStatusText.setText("Connect");
        mConnectButton.cancelAnimation();
        mIsConnecting = false;
    }

    private void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingLayout.setVisibility(View.GONE);
    }
}
