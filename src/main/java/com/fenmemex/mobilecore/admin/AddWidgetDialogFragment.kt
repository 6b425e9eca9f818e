/*
 * Shows a list of properties taken from the filter data's "propName" filter and, when one is
 * tapped, adds it back as a "propName" filter and dismisses itself. updateFilterView hides the
 * property chip, then binds that filter's list to the recycler view through the inner adapter.
 * Each row's text view carries its DataPair as a tag, and the row's click listener reads the tag
 * back and hands it to onItemSelected. show creates the fragment, makes the given fragment its
 * target and shows it under the tag "dialog".
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData

class AddWidgetDialogFragment : AnalyticsFilterFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.analytics_add_widget, container, false)
  }

  override fun updateFilterView(data: FilterData?) {
    super.updateFilterView(data)
    // Both view!! calls throw if this runs while the fragment has no view, so it must only be
    // called between view creation and destruction.
    val propertyChip = view!!.findViewById<Chip>(R.id.property_chip)
    propertyChip.visibility = View.GONE
    // If data is null or has no filter named "propName", the adapter is left as it was.
    data?.filters?.firstOrNull { it.name.value == "propName" }?.let {
      val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
      recyclerView.adapter = AnalyticsAddWidgetRecyclerViewAdapter(it.list)
    }
  }

  private fun onItemSelected(property: DataPair) {
    filterableViewModel?.addFilter("propName", property)
    dismiss()
  }

  inner class AnalyticsAddWidgetRecyclerViewAdapter(
    var list: List<DataPair>
  ) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.analytics_add_widget_item, parent, false)
      )
    }

    override fun getItemCount(): Int {
      return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      holder.mText.text = list[position].display
      // The tag holds the current item, so the single listener set in ViewHolder's init still
      // reports the right entry after the holder is rebound to another position.
      holder.mText.tag = list[position]
    }
  }

  inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
    val mText: TextView = mView.findViewById(R.id.text)

    init {
      mText.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          onItemSelected(mText.tag as DataPair)
        }
      })
    }
  }

  companion object {

    @JvmStatic
    fun show(fragment: Fragment): AddWidgetDialogFragment {
      val df = AddWidgetDialogFragment()
      df.setTargetFragment(fragment, 0)
      // With no fragment manager the dialog is never shown, but the new instance is still
      // returned.
      fragment.fragmentManager?.also {
        df.show(it, "dialog")
      }
      return df
    }
  }
}
