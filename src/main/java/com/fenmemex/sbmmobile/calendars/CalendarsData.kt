package com.fenmemex.sbmmobile.calendars

/**
 * Base type for the load states Data, Error and Refreshing shown by CalendarsFragment.
 */
sealed class CalendarsData
