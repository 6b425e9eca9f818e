// Part of the Cyanea stand-in (see ../Cyanea.kt): the LayoutInflater factory of a themed activity. Views are made
// the way AppCompat makes them (its delegate), or by the activity (fragment tags), or from their class name, and
// then handed to the activity's view processors.
package com.jaredrummler.cyanea.inflator

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jaredrummler.cyanea.Cyanea
import com.jaredrummler.cyanea.utils.Reflection

internal class CyaneaViewFactory(
    private val activity: AppCompatActivity,
    private val processors: List<CyaneaViewProcessor<out View>>
) : LayoutInflater.Factory2 {

  override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
    var view = activity.delegate.createView(parent, name, context, attrs)
    if (view == null) {
      view = activity.onCreateView(parent, name, context, attrs)
    }
    if (view == null && name.contains('.') && processors.isNotEmpty()) {
      view = createByName(name, context, attrs)
    }
    if (view != null) {
      val cyanea = Cyanea.instance
      processors.forEach { it.processIfMatches(view, attrs, cyanea) }
    }
    return view
  }

  override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
      onCreateView(null, name, context, attrs)

  /** A view named by its full class name, made in [context] (which may carry an android:theme). */
  private fun createByName(name: String, context: Context, attrs: AttributeSet): View? {
    val inflater = LayoutInflater.from(context)
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        inflater.createView(context, name, null, attrs)
      } else {
        // Before API 29 the inflater takes the context from its constructor arguments.
        val args: Array<Any?>? = Reflection.getFieldValue(inflater, "mConstructorArgs")
        val previous = args?.get(0)
        args?.set(0, context)
        try {
          inflater.createView(name, null, attrs)
        } finally {
          args?.set(0, previous)
        }
      }
    } catch (e: ClassNotFoundException) {
      null
    }
  }
}
