// Stand-in for the Cyanea theme engine (com.jaredrummler:cyanea, not served by any registry), written from the
// project's calls: Cyanea.init/instance/primary/edit/reset/tint, Cyanea.Editor, Cyanea.ThemeModifiedListener.
// It keeps the primary/accent/... colours and the custom colours (by colour resource) in shared preferences,
// serves them through the activities' Resources (CyaneaResources) and tells the open activities to re-apply them.
package com.jaredrummler.cyanea

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Menu
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.graphics.drawable.DrawableCompat
import com.jaredrummler.cyanea.app.CyaneaAppCompatActivity
import java.util.Collections
import java.util.WeakHashMap

class Cyanea private constructor(private val app: Application, private val res: Resources) {

  /** Activities that want to hear of a changed theme. */
  interface ThemeModifiedListener {
    fun onThemeModified()
  }

  private val prefs: SharedPreferences = app.getSharedPreferences(PREF_FILE, 0)

  /** Grows with every applied edit or reset, so an activity can tell that its colours are stale. */
  var version: Long = prefs.getLong(KEY_VERSION, 0)
    private set

  @ColorInt var primary: Int = 0
    private set
  @ColorInt var primaryDark: Int = 0
    private set
  @ColorInt var primaryLight: Int = 0
    private set
  @ColorInt var accent: Int = 0
    private set
  @ColorInt var background: Int = 0
    private set
  @ColorInt var menuIconColor: Int = 0
    private set

  /** Colour resource id -> colour that replaces it. */
  private val customColors = HashMap<Int, Int>()

  private val activities: MutableSet<CyaneaAppCompatActivity> =
      Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

  init {
    load()
  }

  private fun load() {
    val defaultPrimary = resColor("cyanea_primary", DEFAULT_PRIMARY)
    val defaultAccent = resColor("cyanea_accent", DEFAULT_ACCENT)
    primary = prefs.getInt(KEY_PRIMARY, defaultPrimary)
    primaryDark = prefs.getInt(KEY_PRIMARY_DARK, darker(primary))
    primaryLight = prefs.getInt(KEY_PRIMARY_LIGHT, lighter(primary))
    accent = prefs.getInt(KEY_ACCENT, defaultAccent)
    background = prefs.getInt(KEY_BACKGROUND, Color.WHITE)
    menuIconColor = prefs.getInt(KEY_MENU_ICON_COLOR, Color.WHITE)
    customColors.clear()
    for ((key, value) in prefs.all) {
      if (key.startsWith(CUSTOM_PREFIX) && value is Int) {
        val id = res.getIdentifier(key.substring(CUSTOM_PREFIX.length), "color", app.packageName)
        if (id != 0) customColors[id] = value
      }
    }
  }

  private fun resColor(name: String, fallback: Int): Int {
    val id = res.getIdentifier(name, "color", app.packageName)
    return if (id == 0) fallback else res.getColor(id, null)
  }

  /**
   * The colour that replaces the colour resource [id], or null to keep the resource's own value.
   * Cyanea's own colour names follow the primary and accent colours.
   */
  internal fun colorFor(id: Int): Int? {
    customColors[id]?.let { return it }
    val name = try {
      res.getResourceEntryName(id)
    } catch (e: Resources.NotFoundException) {
      return null
    }
    return when (name) {
      "cyanea_primary", "cyanea_primary_reference" -> primary
      "cyanea_primary_dark", "cyanea_primary_dark_reference" -> primaryDark
      "cyanea_primary_light", "cyanea_primary_light_reference" -> primaryLight
      "cyanea_accent", "cyanea_accent_reference" -> accent
      "cyanea_background", "cyanea_background_reference" -> background
      else -> null
    }
  }

  fun edit(): Editor = Editor()

  /** Drops every colour set through the editor and goes back to the resources' colours. */
  fun reset() {
    prefs.edit().clear().putLong(KEY_VERSION, version + 1).commit()
    changed()
  }

  /** Tints the icons of [menu] (and of its sub-menus) with the menu icon colour. */
  fun tint(menu: Menu, activity: Activity) {
    for (i in 0 until menu.size()) {
      val item = menu.getItem(i)
      item.icon?.let {
        val icon = DrawableCompat.wrap(it.mutate())
        DrawableCompat.setTint(icon, menuIconColor)
        item.icon = icon
      }
      item.subMenu?.let { tint(it, activity) }
    }
  }

  internal fun register(activity: CyaneaAppCompatActivity) {
    activities.add(activity)
  }

  internal fun unregister(activity: CyaneaAppCompatActivity) {
    activities.remove(activity)
  }

  private fun changed() {
    synchronized(this) {
      version = prefs.getLong(KEY_VERSION, version)
      load()
    }
    // The open activities hear of it on the main thread; one that is not in front catches up on resume.
    mainHandler.post {
      val open = synchronized(activities) { activities.toList() }
      open.forEach { it.onCyaneaChanged() }
    }
  }

  /** Collects colour changes; nothing is stored until [apply]. */
  inner class Editor internal constructor() {
    private val editor = prefs.edit()

    fun primary(@ColorInt color: Int): Editor {
      editor.putInt(KEY_PRIMARY, color)
      return this
    }

    fun primaryDark(@ColorInt color: Int): Editor {
      editor.putInt(KEY_PRIMARY_DARK, color)
      return this
    }

    fun primaryLight(@ColorInt color: Int): Editor {
      editor.putInt(KEY_PRIMARY_LIGHT, color)
      return this
    }

    fun accent(@ColorInt color: Int): Editor {
      editor.putInt(KEY_ACCENT, color)
      return this
    }

    fun background(@ColorInt color: Int): Editor {
      editor.putInt(KEY_BACKGROUND, color)
      return this
    }

    fun menuIconColor(@ColorInt color: Int): Editor {
      editor.putInt(KEY_MENU_ICON_COLOR, color)
      return this
    }

    /** Replaces the value of the colour resource [colorRes] with [color] in the themed activities. */
    fun customColor(@ColorRes colorRes: Int, @ColorInt color: Int): Editor = apply {
      editor.putInt(CUSTOM_PREFIX + res.getResourceEntryName(colorRes), color)
    }

    fun apply() {
      editor.putLong(KEY_VERSION, version + 1).commit()
      changed()
    }
  }

  companion object {
    private const val PREF_FILE = "com.jaredrummler.cyanea"
    private const val KEY_VERSION = "version"
    private const val KEY_PRIMARY = "primary"
    private const val KEY_PRIMARY_DARK = "primary_dark"
    private const val KEY_PRIMARY_LIGHT = "primary_light"
    private const val KEY_ACCENT = "accent"
    private const val KEY_BACKGROUND = "background"
    private const val KEY_MENU_ICON_COLOR = "menu_icon_color"
    private const val CUSTOM_PREFIX = "custom:"
    private const val DEFAULT_PRIMARY = 0xFF3F51B5.toInt()
    private const val DEFAULT_ACCENT = 0xFFFF4081.toInt()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var cyanea: Cyanea? = null

    @JvmStatic
    fun init(app: Application, res: Resources) {
      cyanea = Cyanea(app, res)
    }

    @JvmStatic
    val instance: Cyanea
      get() = cyanea ?: throw IllegalStateException("Cyanea.init() must be called first")

    internal val isInitialized: Boolean
      get() = cyanea != null

    private fun darker(color: Int): Int = scale(color, 0.8f)

    private fun lighter(color: Int): Int {
      val hsv = FloatArray(3)
      Color.colorToHSV(color, hsv)
      hsv[1] *= 0.6f
      hsv[2] = 1f - (1f - hsv[2]) * 0.5f
      return Color.HSVToColor(Color.alpha(color), hsv)
    }

    private fun scale(color: Int, factor: Float): Int = Color.argb(Color.alpha(color),
        (Color.red(color) * factor).toInt(), (Color.green(color) * factor).toInt(), (Color.blue(color) * factor).toInt())
  }
}
