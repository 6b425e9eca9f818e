package com.fenmemex.mobilecore.ocr

/**
 * Immutable integer width and height with value equality and copy.
 */
data class Size(val width: Int, val height: Int)
