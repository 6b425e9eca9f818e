// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/chart_image_fragment.xml: one extension property per view id the code uses, for Activity and Fragment receivers,
// the same names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.chart_image_fragment

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.fenmemex.mobilecore.R
import com.github.chrisbanes.photoview.PhotoView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.imageView: PhotoView get() = findViewById(R.id.imageView)
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)

val Fragment.toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
val Fragment.imageView: PhotoView get() = requireView().findViewById(R.id.imageView)
val Fragment.progress: ProgressBar get() = requireView().findViewById(R.id.progress)
