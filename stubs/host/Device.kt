// Stand-in for the device around the app, on Robolectric: it runs the services the app starts and
// stops, answers the permission, battery and ringtone requests a phone would, gives the app a Wi-Fi
// network, and sends the Bluetooth broadcasts of a printer that goes away. Used by the launcher and
// the tests; it does the host's part and no more.
package standin

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.calvero.printagent.service.PrintAgentService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class Device(private val app: Application) {
    var service: ServiceController<PrintAgentService>? = null
        private set
    private var startId = 0
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
    private val wifiInfo = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
    )

    /** Runs the main looper's posts that are due by now, then delivers service starts and stops. */
    fun pump(activity: Activity? = null, elapsed: Duration = Duration.ZERO) {
        shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        val shadowApp = shadowOf(app)
        while (true) {
            val stopped = shadowApp.nextStoppedService ?: break
            if (stopped.component?.className == PrintAgentService::class.java.name) {
                service?.destroy()
                service = null
            }
        }
        while (true) {
            val started = shadowApp.nextStartedService ?: break
            if (started.component?.className != PrintAgentService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(PrintAgentService::class.java, started).create().also { service = it }
            controller.withIntent(started).startCommand(0, ++startId)
        }
        if (activity != null) answerRequests(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answerRequests(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        if (request != null && Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (started.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            }
        }
        val forResult = shadow.nextStartedActivityForResult ?: return
        if (forResult.intent.action == RingtoneManager.ACTION_RINGTONE_PICKER) {
            // The device's picker answers with its alarm tone, a sound other than the default.
            val picked = Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            shadow.receiveResult(forResult.intent, Activity.RESULT_OK, picked)
        }
    }

    /** Wi-Fi with internet, or no network at all; registered callbacks hear of the change. */
    fun network(available: Boolean) {
        val shadow = shadowOf(connectivity)
        shadow.setDefaultNetworkActive(available)
        shadow.setActiveNetworkInfo(if (available) wifiInfo else null)
        if (available) {
            shadow.addNetwork(wifi, wifiInfo)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.setNetworkCapabilities(wifi, caps)
            shadow.networkCallbacks.forEach { it.onAvailable(wifi) }
        } else {
            shadow.removeNetwork(wifi)
            shadow.networkCallbacks.forEach { it.onLost(wifi) }
        }
    }

    fun bluetoothOff() {
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    }

    fun printerDisconnected(mac: String) {
        val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }
}
