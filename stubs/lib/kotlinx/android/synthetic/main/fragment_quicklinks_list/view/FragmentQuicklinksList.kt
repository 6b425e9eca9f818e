// Stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/fragment_quicklinks_list.xml on a View receiver (the compiler plugin is not served):
// one extension property per view id the code uses.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_quicklinks_list.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenmemex.sbmmobile.R

val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val View.empty_text: TextView get() = findViewById(R.id.empty_text)
val View.progress: View get() = findViewById(R.id.progress)
val View.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
