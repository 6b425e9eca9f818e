/*
 * Shows one list of OCR languages in order: a local title, the stored languages not marked for
 * deletion, a remote title, then the remote languages. mList holds these rows and is rebuilt by
 * initList at construction and on every update. getItemViewType returns each item's type ordinal,
 * and onCreateViewHolder turns it back into a layout. All rows share one click listener, which
 * reads the Language from the row tag set during binding.
 */
package com.fenmemex.mobilecore.ocr

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp

class MyLanguageFileRecyclerViewAdapter(private var storedLanguages: List<Language>, private var remoteLanguages: List<Language>,
									private val mListener: LanguagesFragment.OnListFragmentInteractionListener?) :
		RecyclerView.Adapter<MyLanguageFileRecyclerViewAdapter.ViewHolder>() {

	/**
	 * Flattened rows, including both titles; its indices are the adapter positions.
	 */
	private var mList: List<Language> = emptyList()
	private val localTitle: Language
	private val remoteTitle: Language
	private val mOnClickListener: View.OnClickListener

	init {
		localTitle = Language(R.string.ocr_local_languages, RunningApp.getContext())
		remoteTitle = Language(R.string.ocr_remote_languages, RunningApp.getContext())

		// The checkbox is set from item.checked after the listener is notified, so it shows
		// whatever state the item holds once the listener returns.
		mOnClickListener = View.OnClickListener { v ->
			val item = v.tag as Language
			// Notify the listener that an item has been selected; titles are not selectable.
			if (item.type != Language.Type.TITLE)
				mListener?.onListFragmentInteraction(item)

			val checkBox = v.findViewById<CheckBox>(R.id.checkbox)
			if (checkBox != null) {
				checkBox.isChecked = item.checked
			}
		}

		// Built last because initList reads both titles, which must already be assigned.
		mList = initList()
	}

	/**
	 * Return list with local and remote languages plus titles
	 */
	fun initList(): List<Language> = listOf(localTitle) + storedLanguages.filter { !it.markedToDelete } + listOf(remoteTitle) + remoteLanguages

	fun update(local: List<Language>, remote: List<Language>, modified: Language?) {
		storedLanguages = local
		remoteLanguages = remote
		// Codes are captured before the rebuild so the new order can be compared with the old;
		// adding or removing any row makes the lists differ.
		val oldCodes = mList.map { it.code }
		mList = initList()
		// Position 0 is always the local title, so only a row after it gets a single-row refresh,
		// and only when no row moved; a miss (-1) or any shift redraws everything.
		val index: Int = mList.indexOfFirst { it.code == modified?.code }
		if (index > 0 && oldCodes == mList.map { it.code })
			notifyItemChanged(index)
		else
			notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		// viewType is the ordinal produced by getItemViewType, so indexing values() recovers the
		// type.
		val type = Language.Type.values()[viewType]
		val layout = when (type) {
			Language.Type.LOCAL -> R.layout.fragment_language_saved_file
			Language.Type.TITLE -> R.layout.fragment_language_title
			// Downloading and downloadable rows share one layout and differ only in the text and
			// icon set while binding.
			Language.Type.LOADING, Language.Type.REMOTE -> R.layout.fragment_language_remote
		}
		val view = LayoutInflater.from(parent.context)
				.inflate(layout, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = getItem(position)
		val type = item?.type
		holder.mContentView.text = item?.label
		holder.checkBox?.isChecked = item?.checked ?: false

		if (item != null && type != null)
			when (type) {
				Language.Type.REMOTE, Language.Type.LOCAL -> {
					holder.mSize.text = "${item.sizeInMb()} Mb"
					holder.icon?.setImageResource(R.drawable.ic_file_download_black_24dp)
				}
				Language.Type.LOADING -> {
					// Integer percentage, for example size 3 of totalSize 12 gives 300 / 12 = 25%.
					holder.mSize.text = "${item.size * 100 / item.totalSize}%"
					holder.icon?.setImageResource(R.drawable.ic_cancel_black_24dp)
				}
				Language.Type.TITLE -> {
					holder.mSize.text = ""
				}
			}

		// Reset on every bind because holders are reused for other positions.
		with(holder.itemView) {
			tag = item
			setOnClickListener(mOnClickListener)
		}
	}

	override fun getItemCount(): Int {
		return mList.size
	}

	fun getItem(position: Int): Language? {
		return mList[position]
	}

	inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
		val mContentView: TextView =  mView.findViewById(R.id.content)
		val mSize: TextView = mView.findViewById(R.id.size)
		/**
		 * Nullable because findViewById returns null for layouts without these ids, such as a
		 * title row.
		 */
		val icon: ImageView? = mView.findViewById(R.id.icon)
		val checkBox: CheckBox? = mView.findViewById(R.id.checkbox)

		override fun toString(): String {
			return super.toString() + " '" + mContentView.text + "'"
		}
	}

	/**
	 * Return item type to choose item layout by holder type
	 */
	override fun getItemViewType(position: Int): Int = getItem(position)?.type?.ordinal ?: 0
}
