/*
 * Stand-in for the hardware barcode scanner's helper (a device of some handhelds, not served by
 * any registry). Only the members the app calls (iscan/ScanReceiver.kt), written from those calls:
 * open() switches the scanner on, setOutputMode(1) makes it report each scan as the broadcast
 * "android.intent.action.SCANRESULT" with the text in the extra "value", close() switches it off.
 * There is no scanner here: a scan is a broadcast of that intent, e.g. from a test.
 */
package com.fenmemex.mobilecore.iscan;

import android.content.Context;

public class ScannerInterface {

    private final Context context;
    private boolean open;
    private int outputMode;

    public ScannerInterface(Context context) {
        this.context = context;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    /** 1: each scan is sent as a broadcast. */
    public void setOutputMode(int mode) {
        outputMode = mode;
    }
}
