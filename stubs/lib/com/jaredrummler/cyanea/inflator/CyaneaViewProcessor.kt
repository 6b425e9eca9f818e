// Part of the Cyanea stand-in (see ../Cyanea.kt): a hook that runs for every view of its type that a themed
// activity inflates, with the view's attributes and the theme.
package com.jaredrummler.cyanea.inflator

import android.util.AttributeSet
import android.view.View
import com.jaredrummler.cyanea.Cyanea

abstract class CyaneaViewProcessor<T : View> {

  /** The class of the views this processor handles (subclasses included). */
  abstract fun getType(): Class<T>

  abstract fun process(view: T, attrs: AttributeSet?, cyanea: Cyanea)

  internal fun processIfMatches(view: View, attrs: AttributeSet?, cyanea: Cyanea) {
    val type = getType()
    if (type.isInstance(view)) {
      process(type.cast(view)!!, attrs, cyanea)
    }
  }
}
