// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/fragment_analytics_properties.xml: one extension property per view id the code uses, for Activity and Fragment receivers,
// the same names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_analytics_properties

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenmemex.mobilecore.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.fab_button: FloatingActionButton get() = findViewById(R.id.fab_button)
val Activity.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)

val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.fab_button: FloatingActionButton get() = requireView().findViewById(R.id.fab_button)
val Fragment.swipe_refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refresh_layout)
