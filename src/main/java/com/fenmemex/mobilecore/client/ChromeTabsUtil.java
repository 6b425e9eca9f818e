package com.fenmemex.mobilecore.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.browser.customtabs.CustomTabsIntent;

import com.fenmemex.mobilecore.PrefsFragment;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for dealing with chrome tabs.
 */
public class ChromeTabsUtil {

    /**
     * Chosen automatically when it offers Custom Tabs and no preference exists yet.
     */
    private static final String DEFAULT_PACKAGE_NAME = "com.android.chrome";

    /**
     * True when a browser is stored or exactly one Custom Tabs browser is installed; the call may
     * persist that single browser.
     */
    public static boolean hasPreferredPackage(Context context) {
        return !TextUtils.isEmpty(getPreferredPackage(context));
    }

    /**
     * Returns the stored "preferred_browser". When none is stored and exactly one installed
     * package offers Custom Tabs, that package is saved and returned, so later calls skip the
     * package query. Otherwise returns "".
     */
    public static String getPreferredPackage(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String result = sp.getString("preferred_browser", "");

        if (TextUtils.isEmpty(result)) {
            // Apparently no: maybe there is only one which can handle CustomTabs
            int tabsCount = 0;
            String lastFound = "";
            ArrayList<ResolveInfo> list = getCustomTabsPackages(context);
            for (ResolveInfo pkgInfo : list) {
                tabsCount++;
                lastFound = pkgInfo.activityInfo.packageName;
            }
            if (tabsCount == 1) {
                // Yes: set as the Preferred to avoid asking for CHOOSER and use the chrometabs
                result = lastFound;
                setPreferredPackage(context, result);
            }
        }
        return result;
    }

    /**
     * Ask user to choose the preferred browser to operate with ChromeTabs, without callbacks
     *
     * @param context
     */
    public static void choosePreferredPackage(Context context) {
        // Both callbacks are no-ops.
        choosePreferredPackage(context, packageName -> {}, () -> {});
    }

    /**
     * Ask user to choose the preferred browser to operate with ChromeTabs
     *
     * @param context
     * @param callback OnPackageSelectedListener to call after choice (except Cancel)
     * @param cancelCallback OnCancelListener to call after cancel
     */
    public static void choosePreferredPackage(Context context, OnPackageSelectedListener callback, OnCancelListener cancelCallback) {
        // If no package yet then show the CHOOSER after select Chrome as default
        ArrayList<ResolveInfo> list = getCustomTabsPackages(context );
        // With no Custom Tabs browser, cancelCallback runs at once, without waiting for the
        // download dialog.
        if (list.isEmpty()) {
            suggestToDownloadChrome( context);
            cancelCallback.onCanceled();
        }
        else {
            // Preselects Chrome only if nothing is stored yet, so the chooser opens with Chrome
            // checked.
            selectChromeByDefault(context, list);
            showChooser(context, callback, list, cancelCallback);
        }
    }

    private static void setPreferredPackage(Context context, String packageName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes in the background; the new value is already visible to readers of these
        // preferences.
        sp.edit().putString("preferred_browser", packageName).apply();
        setPreferredPackageToCrashlytics( packageName);
    }

    /**
     * Send the preferred_browser value to crashlytics
     * @param context
     */
    void setPreferredPackageToCrashlytics(Context context) {
        setPreferredPackageToCrashlytics(getPreferredPackage( context));
    }

    /**
     * Send the param value to the preferred_browser custom of crashlytics
     * @param preferredPackage
     */
    private static void setPreferredPackageToCrashlytics(String preferredPackage) {
        // Empty values are not sent.
        if (! TextUtils.isEmpty( preferredPackage))
            NetInteract.setStringToCrashlytics("preferred_browser", preferredPackage);
    }

    /**
     * If Chrome package is in the list and no preferred package set then select Chrome as default
     * @param context
     * @param list
     */
    private static void selectChromeByDefault(Context context, ArrayList<ResolveInfo> list) {
        if (! hasPreferredPackage( context)) {
            for (ResolveInfo pkgInfo : list) {
                // Matches only the exact Chrome package; no other package is chosen automatically.
                if (DEFAULT_PACKAGE_NAME.equals( pkgInfo.activityInfo.packageName))
                    setPreferredPackage( context, DEFAULT_PACKAGE_NAME);
            }
        }
    }

    /**
     * List the browsers supporting ChromeTabs to CHOOSE to set as Preferred Browser
     * @param context
     * @return list of browsers supporting ChromeTabs
     */
    private static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        // The example URL only probes which apps handle http VIEW intents and is never opened.
        // MATCH_ALL includes handlers that are not the default, so every installed browser is
        // considered.
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                // One package can expose several VIEW activities; only the first found per package
                // is kept, in query order.
                if (! containsPackage(packagesSupportingCustomTabs, info))
                    packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    /**
     * Return true if any ResolveInfo in the list has the same package name as the input
     * @param packagesSupportingCustomTabs
     * @param info
     * @return
     */
    private static boolean containsPackage(ArrayList<ResolveInfo> packagesSupportingCustomTabs, ResolveInfo info) {
        // Compares package names only, ignoring activity names.
        String packageName = info.activityInfo.packageName;
        for (ResolveInfo resolveInfo : packagesSupportingCustomTabs) {
            if (resolveInfo.activityInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    private static void showChooser(Context context, OnPackageSelectedListener callback, ArrayList<ResolveInfo> list, OnCancelListener cancelCallback) {
        // With no preference, Chrome is shown checked even if it is not in the list; the check is
        // only a marker.
        String preferred = getPreferredPackage( context);
        if (TextUtils.isEmpty( preferred))
            preferred = DEFAULT_PACKAGE_NAME;
        final String preferredPackage = preferred;
        new AlertDialog.Builder(context)
                .setAdapter(new ArrayAdapter<ResolveInfo>( context, R.layout.checked_text_with_icon, android.R.id.text1,
                        list ) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ResolveInfo pkg = getItem( position );
                        CheckedTextView label = (CheckedTextView) v.findViewById( android.R.id.text1);
                        label.setText(pkg.activityInfo.loadLabel( context.getPackageManager()));
                        label.setChecked(pkg.activityInfo.packageName.equals( preferredPackage));
                        ((ImageView) v.findViewById( R.id.icon ) ).setImageDrawable( pkg.activityInfo.loadIcon( context.getPackageManager() ) );
                        return v;
                    }
                }, (dialog, which) -> {
                    // which is the adapter position, so it indexes the same list the rows were
                    // built from. The choice is stored before the callback runs, so a callback
                    // that relaunches uses it.
                    String selected = list.get( which).activityInfo.packageName;
                    setPreferredPackage( context, selected);
                    if (callback != null)
                        callback.onPackageSelected( selected);
                })
                .setOnCancelListener( dialog -> cancelCallback.onCanceled() )
                .show();
    }

    /**
     * Get the label;icon info about the current preferred package
     * @param context
     * @return Pair:: label:icon
     */
    public static Pair<String, Drawable> getPreferredPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // Restricts the query to the preferred package; the first matching activity supplies the
        // label and icon.
        activityIntent.setPackage( getPreferredPackage( context));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        // A preferred browser that no longer resolves gives ("", null).
        if (! resolvedActivityList.isEmpty()){
            ActivityInfo activityInfo = resolvedActivityList.get( 0 ).activityInfo;
            return new Pair<>((String) activityInfo.loadLabel( pm), activityInfo.loadIcon( context.getPackageManager() ) );
        }
        else
            return new Pair<>("", null );
    }

    /**
     * Suggest the user to download Chrome from the play store
     *
     * @param context Android context
     */
    private static void suggestToDownloadChrome(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.no_compatible_browser)
                .setMessage(R.string.please_install_chrome)
                .setPositiveButton(R.string.download_chrome, (dialog, which) -> {
                    try {
                        // market: needs an app store to handle it; when none does, the web page of
                        // the same listing is opened.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")));
                    } catch (ActivityNotFoundException ex) {
                        Log.e("ChromeTabsUtil", "suggestToDownloadChrome", ex);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                    }
                })
                .show();
    }

    /**
     * Open a URL with Chrome tabs, with slide animations.
     *
     * @param context Android context
     * @param uri URi to send to the Url handler
     */
    public static void launchUrl(Context context, Uri uri){
        launchUrl(context, uri, true);
    }

    /**
     * Open a URL with Chrome tabs, with slide animations.
     *
     * @param context Android context
     * @param uriString URi to send to the Url handler
     */
    public static void launchUrl(Context context, String uriString){
        launchUrl(context, uriString, true);
    }

    /**
     * Open a URL with Chrome tabs.
     *
     * @param context Android context
     * @param uriString URi to send to the Url handler
     * @param withAnimations If to set the animation while launching the url.
     */
    public static void launchUrl(Context context, String uriString, boolean withAnimations){
        launchUrl(context, Uri.parse(uriString),  withAnimations);
    }

    /**
     * Open a URL with Chrome tabs.
     *
     * @param context Android context
     * @param uri URi to send to the Url handler
     * @param withAnimations If to set the animation while launching the url.
     */
    public static void launchUrl(Context context, Uri uri, boolean withAnimations){
        // No extra headers.
        launchUrl(context, uri, withAnimations, null);
    }

    /**
     * Open a URL with Chrome tabs. This one takes the headers as parameter
     * for the URL to contain session. If the preferred browser can't be used,
     * the user is asked to choose another one.
     *
     * @param context Android context
     * @param uri URi to send to the Url handler
     * @param withAnimations If to set the animation while launching the url.
     * @param headers
     */
    public static void launchUrl(Context context, Uri uri, boolean withAnimations, Bundle headers) {
        //Get the preference color so colors will match
        @ColorInt int primaryColor = context.getResources().getColor(R.color.cyanea_primary_reference);

        //Gets custom secondary colors - Dark colors
        int secondary = context.getResources().getColor(R.color.primary_dark);

        //Color of toolbar and color of next button
        @ColorInt int colorPrimary = primaryColor;
        @ColorInt int colorSecondary = secondary;

        // The title is hidden and the toolbar uses the theme's primary color so the tab matches
        // the app.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .setShowTitle(false)
                .setToolbarColor(colorPrimary) //Sets toolbar color to primaryColor
                .setSecondaryToolbarColor(colorSecondary); //Sets the next button as secondary toolbar color to secondaryColor

                // Same slide directions as SummaryRow's fragment transitions.
                if(withAnimations) {
                    builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                            .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right);
                }

        String pref_pack = getPreferredPackage( context);

        CustomTabsIntent customTabsIntent = builder.build();
        // Pins the tab to the preferred browser; if that package cannot open it, launchUrl throws
        // ActivityNotFoundException, handled below.
        customTabsIntent.intent.setPackage(pref_pack);

        ///////////////////ADD HEADERS///////////////////////

        if(headers != null && !headers.isEmpty()) {
            // Headers are sent only when non-empty.
            customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers);
        }

        try {
            customTabsIntent.launchUrl( context, fixScheme( uri ) ); // fix the case of the uri scheme
        } catch(ActivityNotFoundException e ){

            Toast.makeText( context, R.string.unable_to_use_browser, Toast.LENGTH_SHORT ).show();
            Log.e("ChromeTabsUtil", e.getMessage(), e);
            // After the user picks another browser, the new choice is already stored, so the retry
            // uses it, with the same animations but without headers. Cancelling ends without
            // opening anything.
            ChromeTabsUtil.choosePreferredPackage( context, packageName -> ChromeTabsUtil.launchUrl( context, uri, withAnimations ),()-> {});
        }
    }

    /**
     *
     * Loads the specified URL into the browser
     *
     * @param context The context to use for loading the URI.
     * @param url The URL to display in the browser
     */
    public static void openUrlOrBrowser(Context context, String url) {
        // Without a usable preference the URL goes to a regular browser intent instead of a Custom
        // Tab.
        if (hasPreferredPackage(context)) {
            launchUrl(context, url);
        } else {
            OpenURLBehaviour.toBrowser(context, UrlParser.process(url).getIntent());
        }
    }

    /**
     * Return uri with the scheme fixed
     * @param uri
     * @return
     */
    private static Uri fixScheme(Uri uri) {
        // Null passes through unchanged.
        if (uri != null)
            return ExtensionsKt.fixScheme(uri);
        return null;
    }

    /**
     * Launch given url as a mobile web form
     * @param context
     * @param uri
     * @return true if this was done (i.e. native forms are not used)
     */
    public static boolean launchWebForm(Context context, String uri) {
        // Returns false when native forms are on, leaving the caller to open the form itself.
        if (! PrefsFragment.useNativeForms( context)){
            launchUrl( context, NavElement.prepareWebFormsUri(uri, context) );
            return true;
        }
        return false;
    }

    /** Callback to deal with package selection */
    public interface OnPackageSelectedListener{
        void onPackageSelected(String selectedPackageName);
    }

    /** Callback to deal with dialog cancellation */
    public interface OnCancelListener{
        void onCanceled();
    }
}
