/*
 * Wraps a nullable app list with a flag that marks an empty list caused by unsupported apps.
 */
package com.fenmemex.sbmmobile

data class AppsListData (
        val apps: ArrayList<ServerApp>?,
        val hasUnsupported: Boolean = false) {
    fun emptyBecauseOfUnsupported() = apps != null && apps.isEmpty() && hasUnsupported
    fun getAppsOrEmpty() = apps ?: arrayListOf()
}
