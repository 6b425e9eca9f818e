/*
 * Cupboard query helpers that recover when a row is too large for the cursor window. safeGet and
 * safeList first run the normal query. On SQLiteBlobTooBigException, on Android P or later, they
 * call retry, which fits larger CursorWindows to the cursor and reruns the read. The result is
 * null if every attempt fails or an IllegalStateException occurs.
 */
package com.fenmemex.mobilecore.offline.db

import android.database.AbstractWindowedCursor
import android.database.CursorWindow
import android.database.sqlite.SQLiteBlobTooBigException
import android.os.Build
import android.util.Log
import nl.qbusict.cupboard.CupboardFactory
import nl.qbusict.cupboard.CursorCompartment
import nl.qbusict.cupboard.DatabaseCompartment

/**
 * Window sizes are in megabytes; retry tries 3 through 9 because the loop stops before the
 * maximum.
 */
private const val maxWindowSize = 10
private const val startWindowsSize = 3


fun <T> DatabaseCompartment.QueryBuilder<T>.safeGet(clz: Class<T>): T? =
        safeOperation({it.get() }, { it.get(clz) } )

fun <T> DatabaseCompartment.QueryBuilder<T>.safeList(clz: Class<T>): List<T>? =
        safeOperation({ it.list() },  {it.list(clz)} )

/**
 * operation1 is the normal query and operation2 is the same read over a cursor compartment, used
 * only when retrying.
 */
fun <T, R> DatabaseCompartment.QueryBuilder<T>.safeOperation(operation1: (DatabaseCompartment.QueryBuilder<T>)->R,
                        operation2: (CursorCompartment)->R) : R? {
    var result: R? =null
    try {
        result = operation1(this)
    } catch (e: SQLiteBlobTooBigException) {
        Log.e("Offline", "safeList", e)
        // A CursorWindow with an explicit size needs API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = retry { operation2(it) }
        }
    }catch (e: IllegalStateException){
        Log.e("Offline", "safeList", e)
    }
    return result
}

fun <T, R> DatabaseCompartment.QueryBuilder<T>.retry(operation: (CursorCompartment)->R): R? {
    var i= startWindowsSize
    var result: R? =null
    // The loop ends at the first non-null result or after the 9 MB attempt.
    while (result==null && i<maxWindowSize) {
        // Grow the cursor window by one megabyte per attempt
        val windowedCursor = (cursor as? AbstractWindowedCursor)?.apply {
            window = CursorWindow("test", i * 1024 * 1024L)
        }
        try {
            // Wraps the resized cursor with Cupboard so operation2 reads through the larger
            // window.
            result=operation(CupboardFactory.cupboard().withCursor(windowedCursor))
        } catch (e: SQLiteBlobTooBigException) {
            Log.d("Offline", "retry cursor with size ${i}Mb", e)
        }
        i++
    }
    return result
}
