/*
 * Runs the tunnel as a foreground service. A start command with a "link" extra builds a TUN
 * interface on a worker thread and hands its descriptor to VlessCore, while a "stop" action tears
 * it down. Progress is published through VpnState.state, moving from CONNECTING to ON or ERROR,
 * and error text through VpnState.msg. Both sides use CONNECTING as the only state the worker may
 * leave, so a stop that arrives during a connect wins, and halt() does the teardown in every case.
 */
package io.bravolix.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import libvless.VlessCore
import java.net.InetAddress
import kotlin.concurrent.thread

class CasperVpnService : VpnService() {
    /**
     * Set by the worker once establish() succeeds; halt() closes and clears it, so null means no
     * interface is open.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // OFF is set before halt(), so the worker's later compareAndSet from CONNECTING fails and
        // cannot overwrite it with ON or ERROR.
        if (intent?.action == "stop") {
            VpnState.state.value = St.OFF
            halt()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        // The "vpn" channel created just above must exist before this notification is posted on
        // it.
        startForeground(1, Notification.Builder(this, "vpn").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("CASPER").build())
        VpnState.state.value = St.CONNECTING
        val link = intent?.getStringExtra("link")
        // establish() and the engine's connect block, so they run here while onStartCommand
        // returns at once.
        thread {
            try {
                if (link == null) throw IllegalStateException("Нет ключа")
                // The app itself stays outside the tunnel, so the engine's connection to the server
                // doesn't loop back into it.
                val fd = Builder()
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1"))
                    .setSession("CASPER")
                    .addDisallowedApplication(packageName)
                    .establish() ?: throw IllegalStateException("Нет разрешения на VPN")
                tun = fd
                VlessCore.start(link, fd.fd)
                // A "stop" that came while connecting has set OFF: then this tunnel goes too, and
                // the error of a connect that it aborted isn't shown.
                if (!VpnState.state.compareAndSet(St.CONNECTING, St.ON)) halt()
            } catch (e: Exception) {
                VpnState.msg.value = e.message ?: "Ошибка"
                // If a stop already moved the state off CONNECTING, that stop has run halt(), and
                // the state is left as the stop set it.
                if (VpnState.state.compareAndSet(St.CONNECTING, St.ERROR)) halt()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The engine is stopped first, which aborts a connect still pending, then the interface is
     * closed. halt() can run twice, once for a stop and once from the worker, and a second call
     * finds tun already null.
     */
    private fun halt() {
        VlessCore.stop()
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
