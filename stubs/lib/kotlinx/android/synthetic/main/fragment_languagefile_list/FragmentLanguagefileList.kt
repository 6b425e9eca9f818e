// Hand-written stand-in for the Kotlin Android Extensions synthetic accessors of
// res/layout/fragment_languagefile_list.xml (used by ocr/LanguagesFragment.kt): one extension
// property per view id the code uses, the names the compiler plugin would generate. The toolbar is
// optional in that layout, so its accessor is nullable.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_languagefile_list

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.R

val Fragment.toolbar: Toolbar? get() = view?.findViewById(R.id.toolbar)
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.progress: View get() = requireView().findViewById(R.id.progress)
