/*
 * Shows a notification's chart image full screen, with a toggleable toolbar and a share action.
 * newInstance packs the id, label and start date into the arguments, and onCreate restores them,
 * preferring saved state over the arguments. onActivityCreated gets the ChartImageViewModel,
 * observes getData for those values and renders each state in updateUI. An Image state stores its
 * uri, which enables the share menu item and is sent through an ACTION_SEND chooser. The
 * navigation drawer is locked while the fragment is resumed.
 */
package com.fenmemex.mobilecore.admin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.ChartImageState
import com.fenmemex.mobilecore.admin.data.Notification
import com.fenmemex.mobilecore.kotlinextensions.animateBackgroundColor
import com.fenmemex.mobilecore.kotlinextensions.getNavigationDrawer
import com.fenmemex.mobilecore.kotlinextensions.hideAnimated
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.popBackStack
import com.fenmemex.mobilecore.kotlinextensions.showAnimated
import kotlinx.android.synthetic.main.chart_image_fragment.*

class ChartImageFragment : Fragment() {
    // These are set in onCreate and must be ready before onActivityCreated passes them to getData.
    private lateinit var id: String
    private lateinit var name: String
    private var date = 0L
    private lateinit var viewModel: ChartImageViewModel
    private var bitmapUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When neither bundle has a value, the empty string is used as is for the request and the
        // toolbar title.
        id = savedInstanceState?.getString(ID) ?: arguments?.getString(ID).orEmpty()
        name = savedInstanceState?.getString(NAME) ?: arguments?.getString(NAME).orEmpty()
        // Arguments are read when the state bundle lacks the date, since getLong on a present bundle
        // returns 0 for a missing key.
        date = savedInstanceState?.takeIf { it.containsKey(DATE) }?.getLong(DATE)
            ?: arguments?.getLong(DATE) ?: 0L
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.chart_image_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(this, defaultViewModelProviderFactory)
            .get(ChartImageViewModel::class.java)
            .apply {
                // Each state emitted for these id, name and date values is passed to updateUI.
                this@ChartImageFragment.observe(getData(id, name, date), ::updateUI)
            }

        toolbar.let {
            it.title = name
            it.setNavigationOnClickListener {
                popBackStack()
            }
            // The listener returns true for every item, so every menu click is treated as handled,
            // though only share has an action.
            it.setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.share -> share()
                }
                true
            }
        }
        // Tapping the photo toggles the toolbar and the background dimming.
        imageView.setOnPhotoTapListener { _, _, _ ->
            if (toolbar.visibility == View.VISIBLE) {
                toolbar.hideAnimated(R.anim.slide_and_fade_out_to_top)
                imageView.animateBackgroundColor(
                    R.color.image_bg_transparent,
                    R.color.not_required_label
                )
            } else {
                toolbar.showAnimated(R.anim.slide_and_fade_in_from_top)
                imageView.animateBackgroundColor(
                    R.color.not_required_label,
                    R.color.image_bg_transparent
                )
            }
        }
        imageView.setOnOutsidePhotoTapListener {
            popBackStack()
        }
    }

    // Loading clears bitmapUri so sharing is disabled until an image arrives. Failed leaves
    // bitmapUri as it was, which after a Loading state is null.
    private fun updateUI(state: ChartImageState) {
        when (state) {
            ChartImageState.Loading -> {
                progress.visibility = View.VISIBLE
                bitmapUri = null
            }
            is ChartImageState.Image -> {
                progress.visibility = View.GONE
                imageView.setImageBitmap(state.image)
                bitmapUri = state.uri
            }
            ChartImageState.Failed -> {
                progress.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.failed_to_load_data, Toast.LENGTH_SHORT).show()
            }
        }
        // The share item is refreshed after every state, so its enabled flag always matches
        // bitmapUri.
        updateShareMenu()
    }

    override fun onResume() {
        super.onResume()
        // The drawer is locked here and unlocked in onPause, so the two calls always come in pairs
        // around the visible period.
        getNavigationDrawer()?.lockDrawer()
    }

    override fun onPause() {
        super.onPause()
        getNavigationDrawer()?.unlockDrawer()
    }

    private fun updateShareMenu() {
        // If the menu or the item is absent, nothing happens.
        toolbar.menu?.findItem(R.id.share)?.isEnabled = bitmapUri != null
    }

    private fun share() {
        bitmapUri?.let { uri ->
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The type is always "image/png". Assigning flags replaces any set before, leaving
                // only the read grant, so the chosen app can open the content uri.
                setDataAndType(uri, "image/png")
                putExtra(Intent.EXTRA_STREAM, uri)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // If the fragment is detached, context is null and no chooser is shown.
            context?.startActivity(Intent.createChooser(shareIntent, null))
        }
    }

    companion object {
        private const val ID = "id"
        private const val NAME = "name"
        private const val DATE = "date"

        /**
         * The notification label becomes the toolbar title, and its startDate becomes the date
         * passed to getData.
         */
        fun newInstance(notification: Notification): ChartImageFragment {
            val bundle = Bundle().apply {
                putString(ID, notification.id)
                putString(NAME, notification.label)
                putLong(DATE, notification.startDate)
            }
            val fragment = ChartImageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
