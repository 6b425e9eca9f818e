/*
 * Single shared loading state, used while there is no list to show.
 */
package com.fenmemex.sbmmobile.calendars

object Refreshing : CalendarsData()
