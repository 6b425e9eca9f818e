/*
 * Holds one history record parsed from the notifications data feed.
 */
package com.fenmemex.mobilecore.admin.data

class Notification(val id: String, val label: String, val host: String, val component: String, val group: String
                   , val validRange: String, val startDate: Long, val recipients: String?)
