/*
 * Sealed base for folder states such as Loading, Data and EmptyMessage, so a when over it can be
 * exhaustive.
 */
package com.fenmemex.sbmmobile.wcfolders

sealed class FolderState
