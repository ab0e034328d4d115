/*
 * Runs a VPN service whose interface takes every IPv4 and IPv6 route, sending all other apps'
 * traffic into a descriptor that nothing in this class reads. Callers use the companion start and
 * stop, which send a Command extra; onStartCommand builds the interface and posts a foreground
 * notification on start, and on stop closes it, stops the network watcher and clears the
 * KS_IS_ENABLED preference. The open descriptor in vpn is the only state between calls; onDestroy
 * and onRevoke close it as well. The notification's action sends the same stop command back here.
 */
package com.rensavio.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rensavio.Activities.ConnectedActivity
import com.rensavio.R
import com.rensavio.Utils.SharedPreferenceHelper

import java.io.IOException
import java.io.Serializable

// This only blocks all the traffic if VPN isn't connected
class BlackholeService : VpnService() {
    /**
     * Filled by onCreate on Android O and later, before any start command can reach
     * showNotification.
     */
    private var ChannelID = ""
    /**
     * Descriptor of the established interface; null whenever no interface is up, which is how
     * start and stop tell whether there is anything to build or close.
     */
    private var vpn: ParcelFileDescriptor? = null



    enum class Command {start, stop}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings no intent: the blackhole was up.
        val cmd = intent?.getSerializableExtra(EXTRA_COMMAND) as Command? ?: Command.start

        when (cmd) {
            Command.start -> {
                // A repeated start while the interface is up does nothing, so the interface is
                // never built twice.
                if (vpn == null){
                    vpn = vpnStart()
                    // start() asks for startForeground even when establish returns null (no VPN
                    // permission); the service then stops, as no interface exists.
                    showNotification()
                    if (vpn == null){
                        stopForeground(true)
                        stopSelf()
                    }
                }
            }

            Command.stop -> {
                NetworkMonitor.stopWatcher()
                if (vpn != null) {
                    vpnStop(vpn!!)
                    vpn = null
                }
                stopForeground(true)
                stopSelf()
                // KS_IS_ENABLED mirrors whether the blackhole is up; vpnStart sets it.
                SharedPreferenceHelper.setSharedPreferenceBoolean(this, "KS_IS_ENABLED", false)
            }
        }

        return START_STICKY
    }

    /**
     * Each address has a full-length prefix (32 for IPv4, 128 for IPv6), so the interface owns one
     * host address per family, while the two prefix-0 routes cover every address of both families.
     */
    private fun vpnStart(): ParcelFileDescriptor? {
        val vpnBuilder = Builder()
        vpnBuilder.setSession("ExampleVpn Kill Switch")
        vpnBuilder.addAddress("10.1.10.1", 32)
        vpnBuilder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
        vpnBuilder.addRoute("0.0.0.0", 0)
        vpnBuilder.addRoute("0:0:0:0:0:0:0:0", 0)

        try {
            // Excludes this app's own package so its traffic keeps using the real network; if that
            // call fails, the app stays inside the blackhole with everything else.
            vpnBuilder.addDisallowedApplication(packageName)
        } catch (ex: Exception) {
            // Ignore
        }

        var vpn: ParcelFileDescriptor? = null

        try {
            // establish returns null when VPN permission has not been granted; both that and a
            // thrown error leave vpn null, which the preference write below records as disabled.
            vpn = vpnBuilder.establish()
        } catch (ex: Throwable) {
            Log.e(TAG, "establish failed", ex)
        }
        SharedPreferenceHelper.setSharedPreferenceBoolean(this, "KS_IS_ENABLED", vpn != null)

        return vpn
    }

    /**
     * Closing the descriptor is what takes the interface down; an IOException is only logged, and
     * every caller clears vpn regardless.
     */
    private fun vpnStop(pfd: ParcelFileDescriptor) {
        Log.i(TAG, "Stopping")

        try {
            pfd.close()
        } catch (ex: IOException) {
            Log.e(TAG, "\n     $ex\n     ${Log.getStackTraceString(ex)}\n     ".trimIndent())
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Create")

        // Notification channels exist from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = createNotificationChannel()
        }


    }

    override fun onDestroy() {

        Log.i(TAG, "Destroy")

        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN app starts; the stop
     * branch of onStartCommand does not run then, so the flag is cleared here.
     */
    override fun onRevoke() {
        Log.i(TAG, "Revoke")

        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        SharedPreferenceHelper.setSharedPreferenceBoolean(this, "KS_IS_ENABLED", false)
        super.onRevoke()
    }

    /**
     * Tapping the notification opens ConnectedActivity as a launcher entry in a new task, and its
     * action button sends Command.stop to this service.
     */
    private fun showNotification(){

        val tapIntent = Intent(applicationContext, ConnectedActivity::class.java)
        tapIntent.action = Intent.ACTION_MAIN
        tapIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tapPendingIntent =
            PendingIntent.getActivity(applicationContext, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        val stopIntent = Intent(applicationContext, BlackholeService::class.java)
        stopIntent.putExtra(EXTRA_COMMAND, Command.stop as Serializable)

        val pendingIntent =
           PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val notification = NotificationCompat.Builder(this, ChannelID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Kill Switch has been activated")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(Notification.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_clear, "Stop Kill Switch", pendingIntent).setContentIntent(tapPendingIntent)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        }

    /**
     * Creating a channel whose id already exists does not add a second one, so this can run on
     * every onCreate.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{
        val channelID = "com.examplevpn.app.blackholeservice"
        val chan = NotificationChannel(
            channelID,
            "Kill Switch",
            NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)

        return channelID
    }

    companion object {
        private const val NOTIFICATION_ID = 1048577

        private const val TAG = "NetGuard.Service"
        private const val EXTRA_COMMAND = "Command"

        /**
         * The stop branch never calls startForeground, so this request is sent with plain
         * startService rather than as a foreground start.
         */
        fun stop(context: Context) {

            val serviceIntent = Intent(context, BlackholeService::class.java)
            serviceIntent.putExtra(EXTRA_COMMAND, Command.stop as Serializable)
            context.startService(serviceIntent)


        }

        /**
         * startForegroundService obliges the service to call startForeground shortly after, which
         * the start branch does through showNotification even when establish fails.
         */
        fun start(context: Context) {

            val serviceIntent = Intent(context, BlackholeService::class.java)
            serviceIntent.putExtra(EXTRA_COMMAND, Command.start as Serializable)
            ContextCompat.startForegroundService(context, serviceIntent)

        }

    }
}
