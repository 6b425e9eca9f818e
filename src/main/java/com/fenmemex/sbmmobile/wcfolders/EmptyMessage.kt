/*
 * Folder state holding a string resource id for the message to display.
 */
package com.fenmemex.sbmmobile.wcfolders

data class EmptyMessage(val strRes: Int) : FolderState()
