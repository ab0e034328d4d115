/*
 * Watches VPN networks through one shared connectivity callback and, when one is lost, starts
 * BlackholeService if the SHOULD_ENABLE_KS preference is true and VPN permission is already held.
 * startWatcher registers the callback; stopWatcher unregisters it and is called by
 * BlackholeService when it receives a stop command. Because a single callback instance is kept,
 * stopWatcher removes exactly what startWatcher registered.
 */
package com.rensavio.Services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.util.Log

import com.rensavio.MyVPNApplication
import com.rensavio.Utils.SharedPreferenceHelper

object NetworkMonitor {

    // Callback used to detect loss of connection
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        // Fires when a matching VPN network disappears; startBlackHole then decides whether to
        // block traffic.
        override fun onLost(network: Network) {
            super.onLost(network)

            // Network is lost
            Log.d("Connectivity Monitor", "VPN LOST")

            // Start Blackhole
            startBlackHole(MyVPNApplication.getContext())

        }

    }

    /**
     * Unregistering a callback that is not registered throws, which the empty catch absorbs, so
     * this may run even when no watcher was started.
     */
    fun stopWatcher(){
        try {
            val connectivityManager = MyVPNApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)

        }catch (e: Exception){  }
    }

    private fun startBlackHole(context: Context){
        val shouldEnableKillSwitch = SharedPreferenceHelper.getSharedPreferenceBoolean(context, "SHOULD_ENABLE_KS", false)
        if(shouldEnableKillSwitch) {
            // prepare returns null only when this app already holds VPN permission; otherwise
            // nothing starts, since no permission dialog is shown from here.
            val hasPermission = VpnService.prepare(context) == null


            if (hasPermission){
               BlackholeService.start(context)
            }
        }

    }

    fun startWatcher(){

        val connectivityManager = MyVPNApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Removing NOT_VPN and requiring the VPN transport makes the request match VPN networks,
        // so onLost reports the VPN going away rather than Wi-Fi or mobile data dropping.
        val networkRequest: NetworkRequest = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

}
