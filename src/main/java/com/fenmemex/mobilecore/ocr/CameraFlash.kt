package com.fenmemex.mobilecore.ocr

import android.hardware.Camera

/**
 * True when the camera can keep its flash on as a torch, which is how the scanner lights the text.
 */
@Suppress("DEPRECATION")
fun canEnableFlash(camera: Camera): Boolean =
        camera.parameters?.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
