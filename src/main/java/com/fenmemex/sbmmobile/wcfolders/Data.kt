/*
 * Folder state carrying the element list to show, plus a refreshing flag that defaults to false.
 */
package com.fenmemex.sbmmobile.wcfolders

import com.fenmemex.mobilecore.homescreen.BaseElement

data class Data(val list: List<BaseElement>, val refreshing: Boolean = false) : FolderState()
