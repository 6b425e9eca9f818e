/*
 * Marks report links as one shared LinkType instance.
 */
package com.fenmemex.mobilecore.linkfolders

object ReportLink : LinkType()
