/*
 * A bottom sheet that lists the dashboards from the activity-scoped NavDrawerViewModel and marks
 * the one whose id matches the id read when the dialog was created. onAttach subscribes to the
 * dashboards live data. Each emission either shows the progress bar (null list) or installs a new
 * adapter on the list set up in onViewCreated. Tapping a row reads the DashboardElement stored in
 * its tag and records it through ServerApp.setDashboardInfo. The row then tells the parent
 * fragment, if it implements OnDashboardSwitchedListener, and closes the sheet.
 */
package com.fenmemex.sbmmobile.dashboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.ServerApp
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel

class DashboardSwitcherDialogFragment : BottomSheetDialogFragment() {

    /**
     * Read once when the fragment is constructed, so the highlight reflects the dashboard that was
     * current when the sheet opened.
     */
    private val dashboardId = ServerApp.getDashboardId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboardelement_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the layout manager and divider are set here; the adapter is assigned later by the
        // observer registered in onAttach.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.list)
        val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
            setDrawable(context?.getDrawable(R.drawable.recycler_divider)!!)
        }
        recyclerView.addItemDecoration(itemDecoration)
    }

    private inner class DashboardElementAdapter(private val dashboards: List<DashboardElement>)
        : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = dashboards[position].name
            // The element is kept in the tag so the click listener in ViewHolder can recover it
            // without a position lookup.
            holder.text.tag = dashboards[position]

            // Both branches set the color and background, so a recycled holder never keeps the
            // previous row's highlight. For example, only the row whose id equals dashboardId gets
            // the selected styling.
            val isSelectedDashboard = dashboards[position].id == dashboardId
            holder.text.setTextColor(resources.getColor(if (isSelectedDashboard)
                R.color.nav_drawer_icons_selected
            else
                R.color.nav_drawer_icons))

            holder.itemView.setBackgroundResource(if (isSelectedDashboard)
                R.drawable.bg_selected_dashboard
            else
                R.drawable.nav_drawer_item_bg)
        }

        override fun getItemCount(): Int {
            return dashboards.size
        }
    }

    /**
     * Declared inner so its click listener can reach select, mListener and dismiss on the
     * enclosing dialog.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_dashboardelement_list_dialog_item, parent, false)) {
        internal val text: TextView

        init {
            text = itemView.findViewById(R.id.text)
            text.setOnClickListener {
                // The safe cast leaves a row whose tag is not a DashboardElement (for example, not
                // yet bound) doing nothing but closing the sheet.
                val dashboardElement = text.tag as? DashboardElement
                dashboardElement?.let { select(dashboardElement, mListener) }
                dismiss()
            }
        }
    }

    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    private var mListener: OnDashboardSwitchedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fragment = parentFragment
        // Only the parent fragment is checked. If it does not implement the listener, a selection
        // is still stored but no one is notified.
        mListener = fragment as? OnDashboardSwitchedListener

        // Scoped to the activity, so the list comes from the same ViewModel instance other
        // fragments of that activity get from this provider.
        val navViewModel = ViewModelProvider(context as FragmentActivity).get(NavDrawerViewModel::class.java)

        // The callback uses requireView, so it needs the sheet's view to exist whenever an
        // emission arrives.
        observe(this, navViewModel.getDashboardsLiveData()) { dashboardElements ->
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progress)
            progressBar.visibility = if (dashboardElements == null) View.VISIBLE else View.GONE

            if (dashboardElements != null) {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.list)
                recyclerView.adapter = DashboardElementAdapter(dashboardElements)
            }
        }
    }

    override fun onDetach() {
        mListener = null

        super.onDetach()
    }

    /**
     * The dashboard is stored before the listener is called, so the callback runs after the new
     * selection is recorded.
     */
    internal fun select(dashboardElement: DashboardElement, listener: OnDashboardSwitchedListener?) {
        ServerApp.setDashboardInfo(dashboardElement)
        listener?.onDashboardSwitched(dashboardElement)
    }

    companion object {

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val dashboardListDialogFragment = DashboardSwitcherDialogFragment()
            // The dialog is added under the tag "dialog".
            dashboardListDialogFragment.show(fragmentManager, "dialog")
        }
    }
}
