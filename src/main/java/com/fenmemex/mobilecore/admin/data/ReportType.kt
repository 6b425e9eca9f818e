/*
 * Describes a selectable report type by id and display name, with optional chart and number
 * labels; toString returns the name.
 */
package com.fenmemex.mobilecore.admin.data

data class ReportType(val id: String,
                      val name: String,
                      val graphLabel: String = "",
                      val showNumber: Boolean = false,
                      val forGlobalODAdminOnly: Boolean = false,
                      val numberLabel: String? = null) {
    override fun toString(): String {
        return name
    }
}
