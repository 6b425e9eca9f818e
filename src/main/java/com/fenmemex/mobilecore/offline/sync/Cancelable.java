/*
 * Lets a sync loop poll, between items, whether it should stop.
 */
package com.fenmemex.mobilecore.offline.sync;

public interface Cancelable {
    boolean checkCanceled();
}
