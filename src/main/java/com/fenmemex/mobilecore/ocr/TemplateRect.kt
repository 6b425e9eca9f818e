/*
 * Labelled rectangle bound to a field name; one entry of a Template.
 */
package com.fenmemex.mobilecore.ocr

import android.graphics.Rect

data class TemplateRect(
        val label: String,
        val fieldName: String,
        val rect: Rect
)
