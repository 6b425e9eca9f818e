// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/fragment_statistics.xml: one extension property per view id the code uses, for Activity and Fragment receivers,
// the same names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_statistics

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.fenmemex.mobilecore.R
import com.google.android.material.bottomnavigation.BottomNavigationView

val Activity.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val Activity.nav_view: BottomNavigationView get() = findViewById(R.id.nav_view)

val Fragment.view_pager: ViewPager get() = requireView().findViewById(R.id.view_pager)
val Fragment.nav_view: BottomNavigationView get() = requireView().findViewById(R.id.nav_view)
