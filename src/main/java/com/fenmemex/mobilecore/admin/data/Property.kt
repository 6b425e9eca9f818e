/*
 * Holds one editable setting with its value, host, component and group, plus validation and
 * notification flags.
 */
package com.fenmemex.mobilecore.admin.data

data class Property(
    var label: String,
    var value: String = "",
    val host: String,
    val component: String,
    val group: String,
    var validRange: String? = null,
    val validation: Boolean,
    val notification: Boolean,
    val description: String,
    val dimension: String = ""
)
