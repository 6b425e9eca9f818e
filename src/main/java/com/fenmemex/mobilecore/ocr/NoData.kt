/*
 * Sealed Result case carrying no data, shared as one object.
 */
package com.fenmemex.mobilecore.ocr

object NoData : Result()
