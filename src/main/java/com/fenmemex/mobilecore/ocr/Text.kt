/*
 * OCR result holding recognised text, its confidence, and an optional mutable field value.
 */
package com.fenmemex.mobilecore.ocr

import com.fenmemex.mobilecore.form.fields.FieldValue

data class Text(
    val text: String,
    val confidence: Float,
    var value: FieldValue? = null
) : Result()
