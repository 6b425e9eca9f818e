/*
 * Callback contract for moving a calendar page forward or back.
 */
package com.fenmemex.mobilecore.homescreen.calendar

interface CalendarPageListener {

    fun showNext()

    fun showPrevious()

}
