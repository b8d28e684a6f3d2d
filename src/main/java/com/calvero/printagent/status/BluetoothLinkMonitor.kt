/*
 * Registers one broadcast receiver on the application context for adapter state changes and ACL
 * disconnects. When either affects the configured printer of a linked agent, it records a printer
 * failure in AgentConfig, logs it to DiagnosticLog and calls AgentStatusHub.bump so status
 * listeners refresh. The registered flag makes repeated start or stop calls do nothing.
 */
package com.calvero.printagent.status

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.calvero.printagent.config.AgentConfig

/**
 * Escucha el apagado del Bluetooth del dispositivo y la desconexión de la impresora configurada.
 */
object BluetoothLinkMonitor {
    @Volatile
    private var registered = false

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent ?: return
                val action = intent.action ?: return
                val app = context.applicationContext
                // Config is read fresh on each broadcast, so a printer changed after start is
                // honored.
                val config = AgentConfig(app)
                // Nothing is recorded until the agent is linked and a printer MAC is set.
                if (!config.isLinked() || config.defaultPrinterMac.isBlank()) return

                when (action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        when (state) {
                            // Both OFF and TURNING_OFF count as a failure, so one shutdown may be
                            // recorded twice; turning on is ignored.
                            BluetoothAdapter.STATE_OFF,
                            BluetoothAdapter.STATE_TURNING_OFF,
                            -> {
                                config.recordPrinterFailure("Bluetooth apagado")
                                DiagnosticLog.add(app, "Bluetooth del dispositivo apagado")
                                AgentStatusHub.bump()
                            }
                        }
                    }

                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        // From API 33 the typed getParcelableExtra is used. A broadcast without a
                        // device is dropped.
                        val device = if (Build.VERSION.SDK_INT >= 33) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        } ?: return
                        val mac = device.address?.uppercase().orEmpty()
                        val wanted = config.defaultPrinterMac.uppercase()
                        // Both MACs are upper-cased before comparing, so letter case in the stored
                        // address doesn't matter. Disconnects of other devices are ignored.
                        if (mac.isNotBlank() && mac == wanted) {
                            config.recordPrinterFailure("Impresora desconectada")
                            DiagnosticLog.add(app, "ACL_DISCONNECTED $mac")
                            AgentStatusHub.bump()
                        }
                    }
                }
            }
        }

    fun start(context: Context) {
        if (registered) return
        val filter =
            IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 an export flag is required. With NOT_EXPORTED, system broadcasts still
            // arrive but other apps cannot send to this receiver.
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(receiver, filter)
        }
        registered = true
    }

    fun stop(context: Context) {
        if (!registered) return
        // Unregister errors are ignored so the flag still resets.
        runCatching { context.applicationContext.unregisterReceiver(receiver) }
        registered = false
    }
}
