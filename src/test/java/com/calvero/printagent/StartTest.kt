/*
 * Checks that the app's onCreate and the boot broadcasts start PrintAgentService only once the
 * agent is linked. Each start is read from Robolectric's record of started services.
 */
package com.calvero.printagent

import android.content.Intent
import com.calvero.printagent.service.PrintAgentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** shared/JOBS.md 1 and 2: the process start and the boot broadcasts start the service when linked. */
class StartTest : AgentTestBase() {
    /**
     * nextStartedService removes the start it returns, so each check sees only the starts made
     * since the previous check.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun processStartStartsServiceOnlyWhenLinked() {
        (app as PrintAgentApp).onCreate()
        assertNull(startedService())
        link()
        (app as PrintAgentApp).onCreate()
        assertEquals(PrintAgentService::class.java.name, startedService())
    }

    @Test
    fun bootAndUpdateBroadcastsRestartTheService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(startedService())
        link()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The broadcast is addressed to this package only.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            assertEquals(action, PrintAgentService::class.java.name, startedService())
        }
        // Any other action that reaches BootReceiver starts nothing.
        com.calvero.printagent.boot.BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(startedService())
    }
}
