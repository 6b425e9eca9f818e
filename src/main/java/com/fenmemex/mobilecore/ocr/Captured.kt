package com.fenmemex.mobilecore.ocr

import android.graphics.Bitmap

/**
 * Captured state: the preview is frozen on the frame that was current at capture, or null when no
 * frame had arrived yet.
 */
data class Captured(val bitmap: Bitmap?) : TextScannerState()
