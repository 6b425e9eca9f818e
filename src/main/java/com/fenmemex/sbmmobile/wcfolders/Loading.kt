/*
 * Folder state without data; being an object, one shared instance serves every use.
 */
package com.fenmemex.sbmmobile.wcfolders

object Loading : FolderState()
