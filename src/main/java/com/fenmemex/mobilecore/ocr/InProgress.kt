/*
 * Stateless singleton Result case; every reference shares the one instance.
 */
package com.fenmemex.mobilecore.ocr

object InProgress : Result()
