/*
 * Declares access to the runtime statistics view model for its holders.
 */
package com.fenmemex.mobilecore.admin

interface RuntimeStatisticsViewModelProvider {
    val rtViewModel: RuntimeStatisticsViewModelInterface
}
