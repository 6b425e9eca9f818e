/*
 * Fetches a color palette from the server as JSON, keeps it on one shared instance, and writes its
 * colors into the Cyanea theme editor. loadTheme requests the theme text, parseTheme pulls out the
 * "palette" object, and apply maps named palette entries onto Cyanea's primary, accent and
 * background colors and onto custom resource colors, then commits them once. A palette that is
 * missing or fails to parse leaves the earlier palette in place, and a name absent from the
 * palette leaves that Cyanea color unchanged. reset clears both Cyanea and the stored palette, and
 * loading and resetting act only when the server version check passes.
 */
package com.fenmemex.mobilecore.themes

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Menu
import com.jaredrummler.cyanea.Cyanea
import com.fenmemex.mobilecore.MainActivity
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.UrlConstructor
import com.fenmemex.mobilecore.homescreen.NavigationDrawer
import org.json.JSONException
import org.json.JSONObject

class SWCTheme {
    var palette: JSONObject = JSONObject()

    /**
     * Returns null for null input or for any of the three caught parse errors, logging the errors;
     * otherwise returns the results' "palette" entry, which is null when that key is absent or not
     * an object.
     */
    fun getPalette(jsonString: String?): JSONObject? {
        if (jsonString != null) {
            try {
                val results =  JsonParser.getResults(jsonString)
                return results.optJSONObject("palette")
            } catch (je: JSONException) {
                Log.e("JsonParser", "getThemeColor", je)
                return null
            } catch (je: JsonAnswerException) {
                Log.e("JsonParser", "JsonAnswerException", je)
                return null
            } catch (je: IllegalArgumentException) {
                Log.e("JsonParser", "IllegalArgumentException", je)
                return null
            }
        }
        return null
    }

    /**
     * The palette is replaced only when one was found, so a bad response keeps the colors from an
     * earlier load.
     */
    fun parseTheme(json: String?) {
        getPalette(json)?.let {
            palette = it
        }
    }

    /**
     * One key can feed several targets: "--palette-38" sets primary, accent and three custom
     * colors. Every map call adds to the same editor, and nothing takes effect until the final
     * editor.apply(), so each mapping must come before it.
     */
    fun apply() {
        val editor = Cyanea.instance.edit()
        map("--palette-38", editor::primary)
        map("--palette-33", editor::primaryDark)
        map("--palette-38", editor::accent)
        map("--palette-31", editor::primaryLight)
        map("--palette-1", editor::background)
        map("--palette-1", editor::menuIconColor)
        map(editor, "--palette-38", R.color.primary_text)
        map(editor, "--palette-38", R.color.nav_drawer_icons)
        map(editor, "--palette-38", R.color.accent)
        map(editor, "--palette-1", R.color.background_white)
        map(editor, "--palette-20", R.color.description_text)
        map(editor, "--palette-27", R.color.separator)
        map(editor, "--palette-32", R.color.last_sync_bg)
        map(editor, "--palette-31", R.color.history_bg)
        map(editor, "--palette-45", R.color.selector_underline)
        map(editor, "--palette-20", R.color.selector_search)
        map(editor, "--palette-6", R.color.empty_required_label)
        map(editor, "--palette-23", R.color.filled_required_label)
        map(editor, "--palette-2", R.color.not_required_label)
        map(editor, "--palette-40", R.color.values_text)
        map(editor, "--palette-27", R.color.container_border)
        map(editor, "--palette-36", R.color.tab_layout_text)
        map(editor, "--palette-40", R.color.login_button_res)
        map(editor, "--palette-4", R.color.fingerprint_text_error)
        map(editor, "--palette-47", R.color.attachment_date)
        map(editor, "--palette-28", R.color.nav_drawer_selected_item)
        map(editor, "--palette-27", R.color.tab_bg)
        map(editor, "--palette-31", R.color.grid_header)
        map(editor, "--palette-30", R.color.grid_1)
        map(editor, "--palette-1", R.color.grid_2)
        map(editor, "--palette-51", R.color.swipe_delete_start)
        map(editor, "--palette-6", R.color.swipe_delete_end)
        map(editor, "--palette-44", R.color.calendar_bg)
        map(editor, "--palette-47", R.color.disabled_text_color)
        map(editor, "--palette-40", R.color.user_profile_text_color_dark)
        map(editor, "--palette-37", R.color.user_profile_text_color_light)
        map(editor, "--palette-41", R.color.user_profile_divider_color)
        editor.apply()
    }

    /**
     * With a null fallback, optString yields null rather than an empty string for a missing key,
     * which is what sends absent names to the log-and-null branch.
     */
    fun getPaletteColor(name: String) : Int? {
        val optString: String? = palette.optString(name, null)
        if (optString != null) {
            return Color.parseColor(optString)
        } else {
            Log.e("SWCTheme", "Color not found: $name")
            return null
        }
    }

    /**
     * The editor the setter returns is ignored, because the call matters only for its change to
     * the editor.
     */
    fun map(name: String, setter: (Int) -> Cyanea.Editor) {
        getPaletteColor(name)?.let { setter(it) }
    }

    /**
     * Goes through the name-based overload, so a missing palette name skips customColor for that
     * resource.
     */
    fun map(editor: Cyanea.Editor, name: String, colorRes: Int) {
        map(name) { editor.customColor(colorRes, it) }
    }

    companion object {
        private const val SUPPORTED_VERSION = "11.06.01"

        /**
         * The single shared instance holds the palette that loadTheme and reset both act on.
         */
        val instance: SWCTheme = SWCTheme()

        @JvmStatic
        fun loadTheme() {
            // When the check fails, no request is made and the current theme stays as it is.
            if (NavigationDrawer.serverNotOlderThen(SUPPORTED_VERSION)) {
                val loadThemeResponse = NetInteract.getInstance().requestText(UrlConstructor.getThemeURL(), NetInteract.AuthType.SSO)
                val myInstance = instance
                // Parsing comes before applying; if the response yields no palette, apply
                // re-applies whatever palette is already stored.
                myInstance.parseTheme(loadThemeResponse)
                myInstance.apply()
            }
        }

        @JvmStatic
        fun reset(activity: Activity?) {
            if (NavigationDrawer.serverNotOlderThen(SUPPORTED_VERSION)) {
                // A null activity, or one that is not a MainActivity, skips resetColors, but
                // Cyanea is still reset.
                val mainActivity = activity as? MainActivity
                if (mainActivity != null) {
                    mainActivity.resetColors()
                }
                Cyanea.instance.reset()
                // The palette goes too, so a later load without one does not bring it back.
                instance.palette = JSONObject()
            }
        }

        @JvmStatic
        fun tintMenu(menu: Menu, activity: Activity?) {
            // Without an activity the menu is left untinted.
            if (activity != null) {
                Cyanea.instance.tint(menu, activity)
            }
        }
    }
}
