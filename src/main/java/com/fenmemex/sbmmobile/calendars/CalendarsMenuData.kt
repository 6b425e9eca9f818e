/*
 * Calendar menu selection: show decides between reloading and leaving, ids feed onChangeApp.
 */
package com.fenmemex.sbmmobile.calendars

data class CalendarsMenuData(
                            val show:Boolean = false,
                            val id: Int = 0,
                            val parentId: Int = 0)
