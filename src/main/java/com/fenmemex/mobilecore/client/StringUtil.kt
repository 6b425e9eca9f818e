/*
 * Case-insensitive prefix and suffix checks on strings, built on regionMatches.
 */
package com.fenmemex.mobilecore.client

fun String.startsWithIgnoreCase(s:String) = this.regionMatches(0,s,0,s.length, true)

fun String.endsWithIgnoreCase(s: String): Boolean = this.regionMatches(this.length - s.length, s, 0, s.length, true)
