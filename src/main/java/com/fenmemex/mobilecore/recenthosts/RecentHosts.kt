/*
 * Keeps a set of host strings in SharedPreferences under one key. It loads the set lazily on first
 * use and writes the whole set back after each add or remove.
 */
package com.fenmemex.mobilecore.recenthosts

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.fenmemex.mobilecore.RunningApp

class RecentHosts(val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext())) {

    val hostsSet: MutableSet<String> by lazy {
        load()
    }

    /**
     * Matches substrings without regard to case. The default empty constraint returns every host
     * as a new list.
     */
    fun filter(constraint: String = "") = hostsSet.filter { it.contains(constraint, true) }.toMutableList()

    fun add(host: String) {
        hostsSet.add(host)
        save()
    }

    fun remove(host: String) {
        hostsSet.remove(host)
        save()
    }

    private fun load(): MutableSet<String> {
        return preferences.getStringSet("hosts_suggestions", emptySet())!!.toMutableSet()
    }

    private fun save() {
        preferences.edit().putStringSet("hosts_suggestions", hostsSet).apply()
    }
}
