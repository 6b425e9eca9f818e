/*
 * Holds the quick-link folder state as LiveData for a screen. The first getLinks call posts
 * Loading and starts a background load, and later calls return the same LiveData. A load checks
 * the server version, fetches the folder text with SSO, parses it and posts either Data or an
 * empty message. refresh keeps the current list while it reloads. Removing a link updates the
 * local list and the server in separate calls.
 */
package com.fenmemex.sbmmobile.wcfolders

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI
import com.fenmemex.sbmmobile.R

import java.util.concurrent.Executors

class QuickLinksViewModel(private val parser: Parser = Parser(),
                          private val netInteract: NetInteract = NetInteract.getInstance(),
                          private val api : QuickLinksAPI = QuickLinksAPI(netInteract)) : ViewModel() {

    var initialized = false
    var links : MutableLiveData<FolderState> = MutableLiveData()
    /**
     * A lambda, so the version is read from api each time a load runs.
     */
    var supportedVersion : () -> Boolean = { api.supportedVersion }

    fun getLinks() : LiveData<FolderState> {
        if (!initialized) {
            // postValue can be called from any thread, but it updates the value later rather than
            // at once.
            links.postValue(Loading)
            loadQuickLinksAsync()
            initialized = true
        }
        return links
    }

    fun refresh() {
        // Any state other than Data, such as Loading, starts from an empty list.
        val oldValue = links.value as? Data
        val newList : List<BaseElement> = oldValue?.list ?: emptyList()
        links.postValue(Data(newList, true))
        loadQuickLinksAsync()
    }

    private fun loadQuickLinksAsync() {
        // Each call makes a new single-thread executor. Calling shutdown after submit lets the
        // queued task finish and then frees the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            loadQuickLinks()
        }
        executor.shutdown()
    }

    /**
     * Blocks on the network request on the caller's thread. getLinks and refresh reach it through
     * loadQuickLinksAsync.
     */
    fun loadQuickLinks() {
       val state = if (!supportedVersion()) EmptyMessage(R.string.quick_links_not_available) else {
            val text = requestText("/commonsvc/workcenter/folder?folderId=${getFolderId()}")
            val list = parser.parseQuickLinks(text)
            if (!list.isEmpty()) Data(list) else EmptyMessage(R.string.quick_links_empty)
        }
        links.postValue(state)
    }

    fun getFolderId() = api.folderId

    private fun requestText(url: String) : String? {
        return netInteract.requestText(url, NetInteract.AuthType.SSO)
    }

    fun removeLocal(item : BaseElement) {
        // The current state must be Data, or the cast throws. Every element equal to item is
        // removed.
        val data = links.value as Data
        links.postValue(Data(data.list.filter { it != item }))
    }

    fun removeRemote(item : BaseElement) {
        // Runs the delete off the calling thread. Its result is not posted to links.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            api.deleteLink(item.id)
        }
        executor.shutdown()
    }

}
