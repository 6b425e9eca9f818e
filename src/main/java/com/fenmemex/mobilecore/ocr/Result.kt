/*
 * Sealed root, so its subclasses, such as NoData, form a closed set.
 */
package com.fenmemex.mobilecore.ocr

sealed class Result
