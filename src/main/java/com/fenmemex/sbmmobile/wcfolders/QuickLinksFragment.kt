/*
 * Shows the user's quick links in a list and keeps the launcher's dynamic shortcuts in step with
 * that list. The view model emits FolderState values to updateUI: Loading shows the spinner,
 * EmptyMessage shows a text resource, and Data fills the adapter and, on API 25 and up,
 * republishes up to four links as shortcuts. Tapping a row reports shortcut use and then runs the
 * element's own transaction, while the row's other callback offers to store items and submit links
 * offline. The add-link dialog reports back through onActivityResult with request code 0, and a
 * positive result code reloads the list.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.MainActivity
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.FormSaver
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.mobilecore.homescreen.ItemElement
import com.fenmemex.mobilecore.homescreen.NavElement
import com.fenmemex.mobilecore.homescreen.ReportElement
import com.fenmemex.mobilecore.homescreen.SubmitNavElement
import com.fenmemex.mobilecore.kotlinextensions.hideFabOnScroll
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI
import com.fenmemex.sbmmobile.R

import kotlinx.android.synthetic.main.fragment_quicklinks_list.view.*

import org.json.JSONObject

class QuickLinksFragment : Fragment() {

    /**
     * Assigned in onActivityCreated; onActivityResult, the refresh listener and the touch helper
     * all read it, so they depend on that assignment having run first.
     */
    private lateinit var viewModel: QuickLinksViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_quicklinks_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty and gets its rows only through update() in updateUI. The second
        // callback always returns true after calling storeToOffline, even when that element cannot
        // be stored and no dialog appears.
        requireView().recyclerView.adapter = QuickLinksRecyclerViewAdapter(
                emptyList(),
                ::open,
                { link -> true.also { storeToOffline(link) } }
        )

        requireView().recyclerView.addItemDecoration(
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                        .apply {
                            setDrawable(context?.getDrawable(R.drawable.recycler_divider)!!)
                        }
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerView).hideFabOnScroll(
            requireView().findViewById<FloatingActionButton>(R.id.fab_button))

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                .setColorSchemeResources(R.color.cyanea_accent_reference)

        requireView().findViewById<FloatingActionButton>(R.id.fab_button).apply {
            // The add button stays hidden unless QuickLinksAPI reports a supported version, so
            // adding links is unavailable otherwise.
            visibility = if (QuickLinksAPI().supportedVersion) View.VISIBLE else View.GONE
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            fragmentManager?.let {
                AddLinkDialog.newInstance().apply {
                    // Request code 0 here is the value onActivityResult checks before it
                    // refreshes.
                    setTargetFragment(this@QuickLinksFragment, 0)
                    show(it, "dialog")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 0 with a result code above zero triggers a reload; a result code of 0
        // or below leaves the list unchanged.
        if (requestCode == 0 && resultCode > 0) {
            viewModel.refresh()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Using this fragment as the owner keeps one view model per fragment instance, and the
        // default factory creates it.
        viewModel = ViewModelProvider(this, defaultViewModelProviderFactory).get(QuickLinksViewModel::class.java)

        // Each FolderState the view model emits is routed to updateUI.
        observe(viewModel.getLinks(), ::updateUI)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { viewModel.refresh() }

        setUpToolbar(true)

        val context = requireContext()
        // Created after the view model exists, because the callback receives it along with the
        // same recycler view it is attached to.
        ItemTouchHelper(DeleteLinkCallback(context, viewModel, requireView().recyclerView))
                .attachToRecyclerView(requireView().recyclerView)
    }

    /**
     * Each state sets the visibility of the spinner, the list and the empty text together, so
     * exactly one of them is shown.
     */
    private fun updateUI(data: FolderState) {
        when (data) {
            is Data -> {
                requireView().empty_text.visibility = View.GONE
                requireView().progress.visibility = View.GONE
                requireView().recyclerView.visibility = View.VISIBLE
                (requireView().recyclerView.adapter as? QuickLinksRecyclerViewAdapter)?.update(data.list)
                // The pull-to-refresh spinner follows data.refreshing, so the current rows stay
                // visible while a reload runs.
                requireView().swipe_refresh_layout.isRefreshing = data.refreshing

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    // Runs on every Data emission, replacing the whole dynamic shortcut set each
                    // time.
                    publishShortcuts(data.list)
                }
            }
            is EmptyMessage -> {
                requireView().progress.visibility = View.GONE
                requireView().recyclerView.visibility = View.GONE
                requireView().empty_text.visibility = View.VISIBLE
                requireView().empty_text.setText(data.strRes)
                requireView().swipe_refresh_layout.isRefreshing = false
            }
            is Loading -> {
                // Loading leaves the swipe indicator as it was; only Data and EmptyMessage change
                // it.
                requireView().progress.visibility = View.VISIBLE
                requireView().recyclerView.visibility = View.GONE
                requireView().empty_text.visibility = View.GONE
            }
        }
    }

    /**
     * Skips UnknownLink entries and any element whose link resolves to null, then keeps the first
     * four in list order. For example, with six links where one is UnknownLink and one is a
     * NavElement with an empty link, exactly four remain and all four are published.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private fun publishShortcuts(list: List<BaseElement>) {
        // Returns quietly if the fragment is detached or the shortcut service is unavailable.
        val context = context ?: return
        val shortCutManager = context.getSystemService(ShortcutManager::class.java) ?: return
        val pinned = list.filter { it !is UnknownLink }
                .map { Shortcut(it.name, it.id, prepareLink(it), it.icon.iconRes) }
                .filter { it.link != null }
        shortCutManager.dynamicShortcuts = pinned.take(4)
            .map {
                // Uses the same id format as reportShortcutUsed, so taps inside the app count
                // toward the matching shortcut; link id 7 gives "folder_link_7".
                val shortCutId = shortCutId(it.id)
                ShortcutInfo.Builder(getContext(), shortCutId)
                    .setShortLabel(it.name)
                    .setLongLabel(it.name)
                    .setIcon(it.prepareIcon(requireContext()))
                    .setIntent(
                        Intent(getContext(), MainActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(it.link))
                            .putExtra("link_id", shortCutId)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    ).build()
            }
    }

    /**
     * The when branches are checked in order, and the first type that matches picks the URL
     * builder. Any non-null result that does not start with the app's mobile schema goes through
     * NetInteract.prepareUrl; a result that does start with it is kept as it is.
     */
    private fun prepareLink(element: BaseElement): String? {
        return when (element) {
            is ItemElement -> element.generateExternalURL()
            is ReportElement -> element.prepareLinkByTypeAndId()
            is DashboardLink -> element.generateExternalURL()
            is NavElement -> element.link?.fixNoSchemeLinks()
            else -> null
        }?.let {
            if (!it.startsWith(RunningApp.getNavigationHelper().mobileSchema)) {
                NetInteract.getInstance().prepareUrl(it)
            } else it
        }
    }

    private fun String.fixNoSchemeLinks(): String? = when {
        this == "" -> null
        this.startsWith("tmtrack.dll") -> this
        !"^[a-z]+://.*".toRegex().matches(this) -> when {
            this.startsWith("//") -> "http:$this"
            else -> "http://$this"
        }
        else -> this
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private fun reportShortcutUsed(element: BaseElement) {
        val shortCutManager = context?.getSystemService(ShortcutManager::class.java) ?: return
        shortCutManager.reportShortcutUsed(shortCutId(element.id))
    }

    private fun shortCutId(id: Int) = "folder_link_$id"

    /**
     * On API 25 and up the use is reported before navigation, and the element then performs its
     * own fragment transaction on the parent manager.
     */
    private fun open(element: BaseElement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            reportShortcutUsed(element)
        }
        element.performTransaction(parentFragmentManager)
    }

    private fun canStoreToOffline(element: BaseElement) =
            element is ItemElement || element is SubmitNavElement

    /**
     * Does nothing unless the element is an ItemElement or SubmitNavElement and the fragment still
     * has a context. Confirming the dialog saves an item through FormSaver, or stores a submit
     * link locally.
     */
    private fun storeToOffline(element: BaseElement) {
        val context = context
        if (canStoreToOffline(element) && context != null) {
            AlertDialog.Builder(context)
                    .setMessage(Html.fromHtml(context.getString(R.string.store_smth_for_offline, element.name)))
                    .setPositiveButton(R.string.attach_menu_download, DialogInterface.OnClickListener { _, _ ->
                        if (element is ItemElement) FormSaver().saveItems(arrayListOf(element))
                        else if (element is SubmitNavElement) {
                            // Gives the element a JSON record with its name and its link as
                            // actionUrl before store() runs.
                            element.setOriginalJson(JSONObject()
                                    .put("name", element.name)
                                    .put("actionUrl", element.link).toString())
                            element.store(context)
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
    }

    /**
     * Holds one shortcut candidate. The link is nullable because candidates are built first and
     * those without a link are filtered out afterwards.
     */
    data class Shortcut(
        val name: String,
        val id: Int,
        val link: String?,
        @DrawableRes val icon: Int
    ) {
        // Prefers a bitmap built from the drawable, falling back to the plain resource icon
        @RequiresApi(Build.VERSION_CODES.N_MR1)
        fun prepareIcon(context: Context): Icon =
            ContextCompat.getDrawable(context, icon)?.toBitmap()?.let { Icon.createWithBitmap(it) }
                ?: Icon.createWithResource(context, icon)

        // Renders any drawable into a bitmap of its intrinsic size
        private fun Drawable.toBitmap(): Bitmap {
            // A bitmap drawable hands back its own bitmap instead of drawing a new one.
            if (this is BitmapDrawable) {
                return bitmap
            }

            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds are set to the full canvas so the drawable fills the bitmap at its intrinsic
            // size.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            return bitmap
        }
    }
}
