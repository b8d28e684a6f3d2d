/*
 * Holds the shared palette as 0xRRGGBB ints whose alpha byte is zero, so callers must add opacity.
 */
package com.calvero.printagent

/**
 * Shared color palette (RGB, no alpha).
 */
object PrintStyle {
    const val INK = 0x111315
    const val MUTED = 0x64748B
    const val BACKGROUND = 0xF2F5F9
    const val PRIMARY = 0xD7E957
    const val PRIMARY_SOFT = 0xEEF4CF
    const val ONLINE_BACKGROUND = 0xDCFCE7
    const val ONLINE_TEXT = 0x166534
    const val BORDER = 0xE2E8F0
}
