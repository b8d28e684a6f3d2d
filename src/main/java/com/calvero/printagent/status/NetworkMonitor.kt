/*
 * Reports to AgentStatusHub whether the device has an internet-capable Wi-Fi, cellular or Ethernet
 * network. start registers the callback once, guarded by the registered flag, and stop unregisters
 * it. Every callback event, and start itself, calls refresh, which re-reads the active network and
 * pushes a fresh boolean to the hub.
 */
package com.calvero.printagent.status

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(context: Context) {

    private val connectivity: ConnectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    private var registered = false

    /**
     * Each event ignores the network it carries and re-reads the active network instead.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
    }

    fun start() {
        if (registered) return
        // Publishes the current state straight away, before any callback has fired.
        refresh()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivity.registerNetworkCallback(request, callback)
        registered = true
    }

    fun stop() {
        if (!registered) return
        // Errors from unregistering are caught and ignored, and the flag is reset either way.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        registered = false
    }

    fun refresh() {
        AgentStatusHub.setNetworkAvailable(hasUsableNetwork())
    }

    /**
     * Any other transport on its own yields false.
     */
    private fun hasUsableNetwork(): Boolean {
        val active = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(active) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
