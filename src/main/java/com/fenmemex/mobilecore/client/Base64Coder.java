/*
 * Wraps Android Base64 with NO_WRAP, so encoded strings contain no line breaks.
 */
package com.fenmemex.mobilecore.client;

import android.util.Base64;

public class Base64Coder {
    public String encodeToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
