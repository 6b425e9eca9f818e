// Part of the Cyanea stand-in (see Cyanea.kt): the Resources a themed activity hands out. Colour look-ups of the
// resources that Cyanea replaces (its own cyanea_* colours and the editor's custom colours) answer the theme's
// colours; everything else is the wrapped Resources' answer.
package com.jaredrummler.cyanea

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.ResourcesImpl
import com.jaredrummler.cyanea.utils.Reflection

@Suppress("DEPRECATION")
internal class CyaneaResources(val original: Resources, private val cyanea: Cyanea) :
    Resources(Reflection.getFieldValue<ClassLoader>(original, "mClassLoader")) {

  init {
    // Same class loader (drawables named by class are loaded through it) and same implementation (assets,
    // caches, later configuration changes) as the wrapped resources.
    setImpl(Reflection.getFieldValue<ResourcesImpl>(original, "mResourcesImpl"))
  }

  override fun getColor(id: Int): Int = cyanea.colorFor(id) ?: super.getColor(id)

  override fun getColor(id: Int, theme: Theme?): Int = cyanea.colorFor(id) ?: super.getColor(id, theme)

  override fun getColorStateList(id: Int): ColorStateList =
      cyanea.colorFor(id)?.let { ColorStateList.valueOf(it) } ?: super.getColorStateList(id)

  override fun getColorStateList(id: Int, theme: Theme?): ColorStateList =
      cyanea.colorFor(id)?.let { ColorStateList.valueOf(it) } ?: super.getColorStateList(id, theme)
}
