/*
 * Clamps negative Rect edges to zero in place and returns the same Rect, so (-5, 10, 20, -1)
 * becomes (0, 10, 20, 0).
 */
@file:JvmName("SizeKt")

package com.fenmemex.mobilecore.ocr

import android.graphics.Rect

fun Rect.toUnsigned(): Rect {
	left = if (left < 0) 0 else left
	top = if (top < 0) 0 else top
	right = if (right < 0) 0 else right
	bottom = if (bottom < 0) 0 else bottom
	return this
}
