/*
 * String helpers for cutting out text between markers, comparing dotted version numbers and
 * testing for emptiness. The two public subString variants differ only in what they return when
 * the markers are not found: null or an empty string.
 */
package com.fenmemex.mobilecore.client;

import android.util.Log;

import java.util.Scanner;

public class StringUtil {

	public static String subStringOrNull(String jsonString, String startSubStr,
			String endSubStr) {
		return subString(jsonString, startSubStr, endSubStr, null);
	}

	public static String subString(String jsonString, String startSubStr,
			String endSubStr) {
		return subString(jsonString, startSubStr, endSubStr, "");
	}

	/**
	 * Returns the text after the first startSubStr up to the next endSubStr, or up to the end when
	 * endSubStr is null or empty. For example, "a[b]c" with "[" and "]" gives "b". When either
	 * marker is missing it logs and returns errorValue.
	 */
	static String subString(String jsonString, String startSubStr,
			String endSubStr, String errorValue) {
		String ret;
		int start = -1;
		int end = -1;
		if (jsonString != null) {
			start = jsonString.indexOf(startSubStr);
			if (start > -1) {
				start += startSubStr.length();
				if (isEmpty(endSubStr)) {
					end = jsonString.length();
				} else {
					end = jsonString.indexOf(endSubStr, start);
				}
				if (end >= start) {
					ret = jsonString.substring(start, end);
					return ret;
				}
			}
		}
		Log.e("subString", "cant get sub string");
		return errorValue;
	}

	/** @return true if the version is at least the supported version */
    public static boolean isSupportedVersion(String oldVersion, String supportedVersion) {
        if(oldVersion == null){
            return false;
        }

        Scanner oldVersionScanner = new Scanner(oldVersion);
        Scanner supportedScanner = new Scanner(supportedVersion);
        oldVersionScanner.useDelimiter("\\.");
        supportedScanner.useDelimiter("\\.");

        // Compares the versions number by number. For "10.2" against "10.1.5", 10 equals 10, then
        // 2 > 1 gives true. Any non-numeric part ends the loop early.
        while(oldVersionScanner.hasNextInt() && supportedScanner.hasNextInt()){
            int oldVer = oldVersionScanner.nextInt();
            int sup = supportedScanner.nextInt();
            if (oldVer < sup) {
                return false;
            } else if(oldVer > sup){
                return true;
            }
        }

        // When every compared part matches, the result is true only if supportedVersion has no
        // further number. So "10.2" against "10.2.1" is false, and "10.2.1" against "10.2" is
        // true.
        return !supportedScanner.hasNextInt();
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
