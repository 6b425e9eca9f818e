// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/record_dialog.xml (the `.view` form: properties on the dialog's root View), one per
// view id that RecorderDialog uses, with the names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.record_dialog.view

import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import com.fenmemex.mobilecore.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

val View.titleView: TextView get() = findViewById(R.id.titleView)
val View.timerView: Chronometer get() = findViewById(R.id.timerView)
val View.playView: ImageView get() = findViewById(R.id.playView)
val View.fabView: FloatingActionButton get() = findViewById(R.id.fabView)
val View.cancelView: View get() = findViewById(R.id.cancelView)
val View.recIndicatorView: View get() = findViewById(R.id.recIndicatorView)
