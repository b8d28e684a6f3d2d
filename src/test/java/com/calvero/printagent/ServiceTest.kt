package com.calvero.printagent

import com.calvero.printagent.service.PrintAgentService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test
    fun createPostsForegroundNotification() {
        val controller = Robolectric.buildService(PrintAgentService::class.java).create()
        val n = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Sin vincular", shadowOf(n).contentText)
        controller.destroy()
    }
}
