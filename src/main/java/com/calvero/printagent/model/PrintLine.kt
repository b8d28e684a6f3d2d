/*
 * One line of print content; its defaults give a left-aligned, normal-height, non-bold text line
 * with an empty value.
 */
package com.calvero.printagent.model

data class PrintLine(
    val type: String = "text",
    val value: String = "",
    val align: String = "left",
    val bold: Boolean = false,
    val height: String = "normal",
    val mime: String? = null,
    val widthDots: Int? = null
)
