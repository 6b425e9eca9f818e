/*
 * QARState case that carries the report id, possibly null, to open.
 */
package com.fenmemex.mobilecore.homescreen.qar

data class ShouldOpen(val reportId: String?) : QARState()
