/*
 * TextScannerState singleton in which the scanner fragment hides the recognized text.
 */
package com.fenmemex.mobilecore.ocr

object Preview : TextScannerState()
