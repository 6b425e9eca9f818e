// Part of the Cyanea stand-in (see ../Cyanea.kt): the base of a themed activity. It takes its theme from
// getThemeResId(), hands out the theme's colours through its Resources, runs its view processors on every
// inflated view, colours the status bar, and comes back with the new colours when the theme changes
// (telling the activity first if it is a Cyanea.ThemeModifiedListener).
package com.jaredrummler.cyanea.app

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.LayoutInflaterCompat
import androidx.lifecycle.Lifecycle
import com.jaredrummler.cyanea.Cyanea
import com.jaredrummler.cyanea.CyaneaResources
import com.jaredrummler.cyanea.inflator.CyaneaViewFactory
import com.jaredrummler.cyanea.inflator.CyaneaViewProcessor

abstract class CyaneaAppCompatActivity : AppCompatActivity() {

  private var themedResources: CyaneaResources? = null
  private var themeVersion = 0L

  /** The theme of the activity (the framework's own answer is the manifest's theme). */
  override fun getThemeResId(): Int = super.getThemeResId()

  /** The processors that see every view this activity inflates. */
  open fun getViewProcessors(): List<CyaneaViewProcessor<out View>> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    val cyanea = Cyanea.instance
    themeVersion = cyanea.version
    // Before super.onCreate, so AppCompat finds a factory in place and works through ours.
    LayoutInflaterCompat.setFactory2(layoutInflater, CyaneaViewFactory(this, getViewProcessors()))
    val themeResId = getThemeResId()
    if (themeResId != 0) {
      setTheme(themeResId)
    }
    super.onCreate(savedInstanceState)
    window.statusBarColor = cyanea.primaryDark
    cyanea.register(this)
  }

  override fun onResume() {
    super.onResume()
    onCyaneaChanged()
  }

  override fun onDestroy() {
    Cyanea.instance.unregister(this)
    super.onDestroy()
  }

  /** Recreates the activity when the theme changed since it was made; a paused one waits for its resume. */
  internal fun onCyaneaChanged() {
    if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    val version = Cyanea.instance.version
    if (version != themeVersion) {
      themeVersion = version
      (this as? Cyanea.ThemeModifiedListener)?.onThemeModified()
      recreate()
    }
  }

  override fun getResources(): Resources {
    val base = super.getResources()
    if (!Cyanea.isInitialized) return base
    val current = themedResources
    if (current != null && current.original === base) return current
    return CyaneaResources(base, Cyanea.instance).also { themedResources = it }
  }
}
