/*
 * Models the notification badge state: unknown, being refreshed, or a known count.
 */
package com.fenmemex.sbmmobile.sidebar

sealed class NotificationsCount {
    object NoInfo : NotificationsCount()
    object Refreshing : NotificationsCount()
    data class Count(val n: Int) : NotificationsCount()
}
