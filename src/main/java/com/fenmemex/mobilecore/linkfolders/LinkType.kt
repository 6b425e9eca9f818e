/*
 * Declares a sealed link type and a report() accessor for ReportLink.
 */
package com.fenmemex.mobilecore.linkfolders

sealed class LinkType

fun report(): ReportLink = ReportLink
