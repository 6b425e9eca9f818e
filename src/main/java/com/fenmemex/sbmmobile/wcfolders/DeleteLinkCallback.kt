/*
 * Connects an item touch action in the quick links list to the view model. The element is removed
 * locally when the action starts and removed remotely when it completes. On cancel, refresh is
 * called so the list is reloaded.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.client.ItemTouchCallback
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.sbmmobile.R

class DeleteLinkCallback(context: Context, val viewModel: QuickLinksViewModel,
                         recyclerView: RecyclerView) :
    ItemTouchCallback<BaseElement>(context, recyclerView) {

    override fun actionMessage(element: BaseElement): String =
        context.getString(R.string.quick_links_remove, element.name)

    override fun onStartAction(element: BaseElement) = viewModel.removeLocal(element)

    override fun onCompleteAction(element: BaseElement) = viewModel.removeRemote(element)

    override fun onCancelAction(element: BaseElement) = viewModel.refresh()
}
