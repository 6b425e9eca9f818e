// Part of the Cyanea stand-in (see Cyanea.kt): the Resources a themed activity hands out. Colour look-ups of the
// resources that Cyanea replaces (its own cyanea_* colours and the editor's custom colours) answer the theme's
// colours; everything else is the wrapped Resources' answer.
package com.jaredrummler.cyanea

import android.content.res.ColorStateList
import android.content.res.Resources
import com.jaredrummler.cyanea.utils.Reflection

@Suppress("DEPRECATION")
internal class CyaneaResources(val original: Resources, private val cyanea: Cyanea) :
    Resources(original.assets, original.displayMetrics, original.configuration) {

  init {
    // Share the wrapped resources' implementation (its caches and later configuration changes) where the
    // platform lets us; otherwise this object keeps the implementation its constructor made.
    val impl: Any? = Reflection.getFieldValue(original, "mResourcesImpl")
    if (impl != null) {
      Reflection.invoke<Any>(this, "setImpl", arrayOf<Class<*>>(impl.javaClass), impl)
    }
  }

  override fun getColor(id: Int): Int = cyanea.colorFor(id) ?: super.getColor(id)

  override fun getColor(id: Int, theme: Theme?): Int = cyanea.colorFor(id) ?: super.getColor(id, theme)

  override fun getColorStateList(id: Int): ColorStateList =
      cyanea.colorFor(id)?.let { ColorStateList.valueOf(it) } ?: super.getColorStateList(id)

  override fun getColorStateList(id: Int, theme: Theme?): ColorStateList =
      cyanea.colorFor(id)?.let { ColorStateList.valueOf(it) } ?: super.getColorStateList(id, theme)
}
