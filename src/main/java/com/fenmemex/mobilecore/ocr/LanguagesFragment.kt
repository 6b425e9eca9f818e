/*
 * Shows local and remote OCR languages from LanguagesViewModel and passes item clicks on to it.
 * Once the activity exists, it gets the view model, observes its data, and installs the click
 * listener and swipe-to-delete helper. updateUI creates the adapter on the first non-null data and
 * updates it in place afterwards. Null data shows the progress indicator instead.
 */
package com.fenmemex.mobilecore.ocr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.observe
import kotlinx.android.synthetic.main.fragment_languagefile_list.*

/**
 * A fragment representing a list of Items.
 */
class LanguagesFragment : Fragment() {

    // The adapter receives this reference when it is created, and onDetach clears it here.
    private var listener: OnListFragmentInteractionListener? = null
    private lateinit var viewModel: LanguagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_languagefile_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        toolbar?.let {
            (activity as AppCompatActivity).setSupportActionBar(it)
        }
        val provider = ViewModelProvider(this, defaultViewModelProviderFactory)
        viewModel = provider.get(LanguagesViewModel::class.java)

        // Each value emitted by liveLanguages is passed to updateUI.
        observe(viewModel.liveLanguages(), ::updateUI)

        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: Language) {
                // LOCAL items go to check, REMOTE items start a download, LOADING items stop
                // theirs, and TITLE rows are ignored.
                when(item.type) {
                    Language.Type.LOCAL -> viewModel.check(item)
                    Language.Type.REMOTE -> viewModel.downloadLanguageAsync(item)
                    Language.Type.LOADING -> viewModel.stopDownload(item)
                    else -> {}
                }
            }
        }

        // Swipes on rows are handled by DeleteLanguageCallback, which receives the view model and
        // the list.
        ItemTouchHelper(DeleteLanguageCallback(requireContext(), viewModel, recyclerView)).attachToRecyclerView(recyclerView)
        val animator = recyclerView.itemAnimator
        // A zero change duration redraws changed rows, such as those with frequent progress
        // updates, without a change animation.
        animator?.changeDuration = 0
    }

    private fun updateUI(data: LanguagesViewModel.Data?) {
        if(data != null) {
            progress.visibility = View.GONE
            // The first data creates the adapter with the current listener, and later data pass
            // modifiedItem so the adapter can update in place.
            if(recyclerView.adapter == null) {
                recyclerView.adapter = MyLanguageFileRecyclerViewAdapter(data.local, data.remote, listener)
            } else {
                // If the adapter is of another type, the safe cast yields null and the update is
                // skipped.
                val adapter = recyclerView.adapter as? MyLanguageFileRecyclerViewAdapter
                adapter?.update(data.local, data.remote, data.modifiedItem)
            }
        } else {
            progress.visibility = View.VISIBLE
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home button pops this fragment's back stack entry.
            android.R.id.home -> {
                fragmentManager?.popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Receives clicks on a language item of the list.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Called with the Language whose row was clicked.
         */
        fun onListFragmentInteraction(item: Language)
    }

    companion object {
        /**
         * Lets Java callers call newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance() = LanguagesFragment()
    }
}
