/*
 * Pairs a shown label with its sent value; toString gives the label.
 */
package com.fenmemex.mobilecore.admin.data

data class DataPair(val display: String, val value: String) {
    override fun toString(): String {
        return display
    }
}
