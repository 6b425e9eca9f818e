/*
 * Sealed base for text scanner states, letting when-checks over them be exhaustive.
 */
package com.fenmemex.mobilecore.ocr

sealed class TextScannerState
