/*
 * Link kind carrying its own table id, used by AddToFolderDialog.
 */
package com.fenmemex.mobilecore.linkfolders

data class ItemLink(val tableId: Int): LinkType()
