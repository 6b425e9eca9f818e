/*
 * Extension helpers for fragments and views cover view model lookup, LiveData observation,
 * keyboard hiding, back navigation, toolbar and drawer access through the hosting activity,
 * drawable tinting, snackbars and HTML text. Back navigation and URI scheme fixing both read from
 * RunningApp's navigation helper. The scheme fix also reads NetInteract's current scheme. The
 * mobile scheme is read once, on the first fixScheme call, and kept for the life of the process.
 */
package com.fenmemex.mobilecore.kotlinextensions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.TransitionFormFragment
import com.fenmemex.mobilecore.homescreen.CommonListFragment
import com.fenmemex.mobilecore.homescreen.NavigationDrawer
import com.fenmemex.mobilecore.homescreen.NavigationDrawerHolder
import com.fenmemex.mobilecore.rte.RichTextParser

/**
 * The view model is scoped to this fragment, so repeated calls with the same type return the same
 * stored instance.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(
        factory: ViewModelProvider.Factory = defaultViewModelProviderFactory
): T {
    return ViewModelProvider(this, factory).get(T::class.java)
}

inline fun <reified T : ViewModel> Fragment.withViewModel(body: T.() -> Unit): T {
    val viewModel = ViewModelProvider(this, defaultViewModelProviderFactory).get(T::class.java)
    viewModel.body()
    return viewModel
}

/**
 * The factory lambda runs only when no view model of class T is stored for this fragment yet;
 * otherwise the stored instance is returned. The unchecked cast assumes factory builds an instance
 * of T.
 */
inline fun <reified T : ViewModel> Fragment.withViewModel(noinline factory: () -> T, body: T.() -> Unit): T {
    val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <U : ViewModel> create(modelClass: Class<U>): U {
            return factory() as U
        }
    }).get(T::class.java)
    viewModel.body()
    return viewModel
}

/**
 * The fragment itself is the lifecycle owner, so the observer stays registered until the fragment
 * is destroyed.
 */
fun <T, L : LiveData<T>> Fragment.observe(liveData: L, body: (T) -> Unit) =
        liveData.observe(this, Observer<T> { value -> body(value) })

/**
 * The same with the lifecycle owner given.
 */
fun <T, L : LiveData<T>> observe(owner: LifecycleOwner, liveData: L, body: (T) -> Unit) =
        liveData.observe(owner, Observer<T> { value -> body(value) })

/**
 * Does nothing when the fragment has no activity or no view; the flag 0 passes no extra hide
 * options.
 */
fun Fragment.hideSoftKeyboard() {
    activity?.let {
        view?.apply {
            (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}

fun Fragment.popBackStack() {
    fragmentManager?.let {
        // A pop happens only while the fragment is at least STARTED; otherwise the call is
        // silently skipped.
        if (it.backStackEntryCount > 0) {
            lifecycle.let { lifecycle ->
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    it.popBackStack()
                }
            }
        } else {
            // When the back stack is empty, the content container is replaced with the home
            // fragment. After the commit, a TransitionFormFragment notifies its
            // openNewItemCallback. commitAllowingStateLoss lets this run even after the state has
            // been saved.
            it.beginTransaction().replace(R.id.content_fragment,
                    RunningApp.getNavigationHelper().homeFragment.apply {
                        retainInstance = true
                    }).runOnCommit {
                (this@popBackStack as? TransitionFormFragment)?.openNewItemCallback?.onBackStackChanged()
            }.commitAllowingStateLoss()
        }
    }
}

const val HTTP = "http"
/**
 * Lazy, so a later change to the navigation helper's schema is not seen once this has been read.
 */
private val mobileScheme: String by lazy {
    RunningApp.getNavigationHelper().mobileSchema.cleanScheme()
}

/**
 * A URI with no scheme gets http. A URI whose scheme equals the mobile scheme gets NetInteract's
 * current scheme. Any other URI is returned unchanged.
 */
fun Uri.fixScheme(): Uri {
    return when(scheme) {
        null -> buildUpon().scheme(HTTP).build()
        mobileScheme -> buildUpon().scheme(currentScheme()).build()
        else -> this
    }
}

private fun currentScheme() = NetInteract.getInstance().currentScheme.cleanScheme()

private fun String.cleanScheme() = replace("://", "")

/**
 * Does nothing if the activity is not a NavigationDrawerHolder; a fragment without a view passes a
 * null toolbar.
 */
fun Fragment.setUpToolbar(showDrawer: Boolean) {
    (activity as? NavigationDrawerHolder)?.setUpToolbar(view?.findViewById(R.id.toolbar), showDrawer)
}

fun Fragment.getNavigationDrawer(): NavigationDrawer? = (activity as? NavigationDrawerHolder)?.drawer

fun CommonListFragment.setTitle(title: String) {
    view?.findViewById<Toolbar>(R.id.toolbar)?.apply {
        setTitle(title)
    }
}

/**
 * Returns null when the drawable cannot be loaded; otherwise it returns the drawable tinted with
 * the resolved color.
 */
fun Context.getTintedDrawable(@DrawableRes drawableRes: Int, @ColorRes colorRes: Int): Drawable? {
    return ContextCompat.getDrawable(this, drawableRes)?.apply {
        setTint(ContextCompat.getColor(this@getTintedDrawable, colorRes))
    }
}

fun View.makeSnackBar(@StringRes resId: Int) = Snackbar.make(this, resId, Snackbar.LENGTH_LONG).setTextColor(Color.WHITE)

fun View.makeSnackBar(text: CharSequence) = Snackbar.make(this, text, Snackbar.LENGTH_LONG).setTextColor(Color.WHITE)

/**
 * If the Material text view is not found as a TextView, the color stays unchanged. The same
 * Snackbar is returned so calls can chain.
 */
fun Snackbar.setTextColor(color: Int): Snackbar {
    view.apply {
        (findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView)?.apply {
            setTextColor(color)
        }
    }
    return this
}

fun TextView.setHtmlText(@StringRes textRes: Int) {
    // The !! throws if resources is null. LinkMovementMethod makes links in the parsed text
    // clickable.
    val richText = resources!!.getString(textRes)
    text = RichTextParser.getInstance().fromHTML(richText)
    movementMethod = LinkMovementMethod.getInstance()
}
