// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/statistics_filter.xml: one extension property per view id the code uses, for View receivers,
// the same names the compiler plugin would generate.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.statistics_filter.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.fenmemex.mobilecore.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * These getters are typed non-null, so an id missing from the view throws here, whereas the
 * plugin's accessors have platform types and give null until the view is used.
 */
val View.application_chip: Chip get() = findViewById(R.id.application_chip)
val View.solution_chip: Chip get() = findViewById(R.id.solution_chip)
val View.user_id_chip: Chip get() = findViewById(R.id.user_id_chip)
val View.user_chip: Chip get() = findViewById(R.id.user_chip)
val View.namespace_chip: Chip get() = findViewById(R.id.namespace_chip)
val View.orchestration_chip: Chip get() = findViewById(R.id.orchestration_chip)
val View.product_chip: Chip get() = findViewById(R.id.product_chip)
val View.report_chip: Chip get() = findViewById(R.id.report_chip)
val View.sort_chip: Chip get() = findViewById(R.id.sort_chip)
val View.number_chip: Chip get() = findViewById(R.id.number_chip)
val View.report_type_chip: Chip get() = findViewById(R.id.report_type_chip)
val View.date_range_chip: Chip get() = findViewById(R.id.date_range_chip)
val View.show_by_chip: Chip get() = findViewById(R.id.show_by_chip)
val View.fab_button: FloatingActionButton get() = findViewById(R.id.fab_button)
val View.auto_reload_switch: SwitchCompat get() = findViewById(R.id.auto_reload_switch)
val View.number_chip_group: LinearLayout get() = findViewById(R.id.number_chip_group)
val View.show_by_chip_group: LinearLayout get() = findViewById(R.id.show_by_chip_group)
val View.number_label: TextView get() = findViewById(R.id.number_label)
val View.filter_chip_group: ChipGroup get() = findViewById(R.id.filter_chip_group)
