/*
 * Gives the rgb() tag handler its own foreground colour span type.
 */
package com.fenmemex.mobilecore.rte

import android.text.style.ForegroundColorSpan

class ForegroundRGBColorSpan(color: Int) : ForegroundColorSpan(color)
