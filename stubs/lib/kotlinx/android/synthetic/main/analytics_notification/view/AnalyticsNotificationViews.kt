// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/analytics_notification.xml: one extension property per view id the code uses, for View receivers,
// the same names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.analytics_notification.view

import android.view.View
import android.widget.TextView
import com.fenmemex.mobilecore.R

val View.textViewLabel: TextView get() = findViewById(R.id.textViewLabel)
val View.textViewHost: TextView get() = findViewById(R.id.textViewHost)
val View.textViewDate: TextView get() = findViewById(R.id.textViewDate)
val View.textRecipients: TextView get() = findViewById(R.id.textRecipients)
val View.validRangeValue: TextView get() = findViewById(R.id.validRangeValue)
val View.textComponentGroup: TextView get() = findViewById(R.id.textComponentGroup)
