/*
 * Wires swipe-to-delete on a language list to the LanguagesViewModel. Starting a swipe marks the
 * language for deletion, completing it deletes the stored language, and cancelling clears the
 * mark. Only LOCAL languages can be swiped, judged by the Language stored as the row's itemView
 * tag.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.ItemTouchCallback

internal class DeleteLanguageCallback(context: Context,
                                      val viewModel: LanguagesViewModel,
                                      recyclerView: RecyclerView) : ItemTouchCallback<Language>(context, recyclerView) {
    override fun actionMessage(element: Language) = context.getString(R.string.ocr_language_links_remove,
            element.label)

    override fun onStartAction(element: Language) = viewModel.markToDelete(element, true)

    override fun onCompleteAction(element: Language) = viewModel.deleteStoredLanguage(element)

    override fun onCancelAction(element: Language) = viewModel.markToDelete(element, false)

    // Only locally stored languages can be swiped away
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Rows whose tag is missing or not a Language get 0, which disables swiping for them.
        val lang = viewHolder.itemView.tag as? Language
        return when (lang?.type) {
            Language.Type.LOCAL -> super.getSwipeDirs(recyclerView, viewHolder)
            else -> 0
        }
    }
}
