// Stand-in for the Kotlin Android Extensions synthetic accessors of res/layout/calendar_day.xml
// (the compiler plugin is not served): one extension property per view id the code uses.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.calendar_day

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenmemex.mobilecore.R

val Fragment.swipe_refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refresh_layout)
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.progress: View get() = requireView().findViewById(R.id.progress)
