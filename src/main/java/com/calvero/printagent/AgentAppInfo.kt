/*
 * Holds the app's fixed display name, version numbers, capability tags, and the minimum
 * raster-image and Android versions it requires.
 */
package com.calvero.printagent

object AgentAppInfo {
    const val DISPLAY_NAME = "Acme Print"
    const val versionName = "0.5.2"
    const val versionCode = 23
    val capabilities = listOf("raster_image", "escpos_text", "status_outbox", "boot_autostart")
    const val MIN_RASTER_VERSION = "0.2.0"
    /**
     * Build.VERSION_CODES.O is API level 26, which is what the label below states, so change the
     * two together.
     */
    const val MIN_ANDROID_SDK = android.os.Build.VERSION_CODES.O
    const val MIN_ANDROID_VERSION_LABEL = "Android 8.0 (API 26)"
}
