/*
 * Runs a side menu drawer for a FragmentActivity: it binds the drawer's header views, fills the
 * list from an adapter that a subclass supplies, and swaps the main content fragment when an entry
 * is tapped. onCreateView must be called first to bind views, then onActivityCreated to store the
 * activity, install the adapter and start listening for shell info, and only then setUpToolbar,
 * which needs both. A tap stores the chosen fragment in fragmentToOpen, closes the drawer and
 * calls navigate(), which replaces the content and then carries out a logout if beginLogOut had
 * set isPendingLogOut. Static helpers read the server version from default shared preferences, and
 * debug and feedback tools gather device details.
 */
package com.fenmemex.mobilecore.homescreen;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.ShellInfo;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;

public abstract class NavigationDrawer implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener {

    /**
     * Set only by onActivityCreated and null before it, so every method that goes through
     * getActivity() must run after that call.
     */
    private FragmentActivity activity;

    /**
     * Created only when setUpToolbar gets a non-null toolbar with forMainFragment true; the drawer
     * callbacks and onOptionsItemSelected use it with no null check.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by beginLogOut and acted on at the end of navigate(); cleared by logOut or when the
     * warning dialog is dismissed.
     */
    protected boolean isPendingLogOut = false;
    /**
     * Menu position of the fragment on screen, set by initCurrentIndex; -1 matches no position, so
     * no tap is treated as the current entry.
     */
    protected int currentIndex = -1;
    /**
     * Fragment picked by the last tap; navigate() consumes it and resets it to null.
     */
    protected Fragment fragmentToOpen = null;
    protected GenericSideMenuAdapter menuAdapter;

    protected DrawerLayout drawerLayout;
    protected ListView drawerList;
    private TextView titleText;
    private ImageView logoImage;
    private ImageView userImage;
    private TextView headerText;

    /**
     * Called once, from onActivityCreated, after the activity is stored, so implementations may
     * use getActivity().
     */
    protected abstract GenericSideMenuAdapter createMenuAdapter();

    /**
     * Must run before onActivityCreated, which uses drawerList, and before onShellInfoUpdated,
     * which uses the header views.
     */
    public void onCreateView(View root) {
        drawerLayout = root.findViewById(R.id.drawer_layout);    //drawer container
        drawerList = root.findViewById(R.id.drawer_list);        //list container

        titleText = root.findViewById(R.id.info_text);           //side menu - user id text
        logoImage = root.findViewById(R.id.logo);                //side menu - top logo
        userImage = root.findViewById(R.id.userpic);             //side menu - user logo
        headerText = root.findViewById(R.id.header_text);        //side menu - header title text

        headerText.setOnClickListener(v -> openLogoLink(v));
        logoImage.setOnClickListener(v -> openLogoLink(v));
    }

    /**
     * Does nothing when NetInteract has no link; otherwise opens it in a custom tab or the
     * browser.
     */
    private void openLogoLink(View v) {
        NetInteract ni = NetInteract.getInstance();
        String url = ni.getShellImageLink();
        if (!TextUtils.isEmpty(url)) {
            ChromeTabsUtil.openUrlOrBrowser(v.getContext(), url);
        }
    }

    protected FragmentActivity getActivity() {
        return activity;
    }

    public void onActivityCreated(FragmentActivity activity) {
        onActivityCreated(activity, null);
    }

    /**
     * The activity is stored first so createMenuAdapter can use it; the LiveData observer is tied
     * to the activity's lifecycle, so updates arrive only while it is active and stop once it is
     * destroyed.
     */
    public void onActivityCreated(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        setMenuAdapter(createMenuAdapter());

        drawerList.setOnItemClickListener(this);
        NetInteract.getInstance().getShellInfoLiveData().observe(getActivity(), this::onShellInfoUpdated);
    }

    /**
     * Keeps menuAdapter and the list's adapter the same object, which initCurrentIndex relies on.
     */
    protected void setMenuAdapter(GenericSideMenuAdapter menuAdapter) {
        this.menuAdapter = menuAdapter;
        drawerList.setAdapter(menuAdapter);
    }

    protected void onShellInfoUpdated(ShellInfo shellInfo) {
        // An empty title shrinks the header to 1 pixel instead of hiding it; a non-empty one
        // restores wrap_content and renders the title as HTML.
        if (TextUtils.isEmpty(shellInfo.logoTitle)) {
            ViewGroup.LayoutParams layoutParams = headerText.getLayoutParams();
            layoutParams.height = 1;
            headerText.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = headerText.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerText.setLayoutParams(layoutParams);
            headerText.setText(Html.fromHtml(shellInfo.logoTitle));
        }

        // A null shell image shows the default logo, an empty one clears it, anything else is
        // downloaded.
        loadLogoImage(activity, shellInfo.getShellImage());

        if (isDebug()) {
            SpannableString ss = new SpannableString(NetInteract.getInstance().getFullUserName() + "\n" + NetInteract.getInstance().getHost());
            // Only the host line is made 12dp: e.g. name "Ann" and host "h.io" give "Ann\nh.io" of
            // length 8, and the span covers 4 to 8.
            ss.setSpan(new AbsoluteSizeSpan(12, true), ss.length() - NetInteract.getInstance().getHost().length(), ss.length(), 0);
            titleText.setText(ss);
        } else {
            titleText.setText(NetInteract.getInstance().getFullUserName());
        }

        // The user picture is reloaded on every shell info update, not just once.
        loadUserImage(activity);
    }

    /**
     * @param forMainFragment true to set up the drawer toggle, false to lock the drawer
     */
    public void setUpToolbar(Toolbar toolbar, boolean forMainFragment) {

        // Runs even when toolbar is null, so the highlighted menu entry is still refreshed.
        if (forMainFragment) {
            initCurrentIndex();
        }

        if (toolbar != null) {
            ((AppCompatActivity)activity).setSupportActionBar(toolbar);
            if (forMainFragment) {
                drawerToggle = new ActionBarDrawerToggle(
                        getActivity(),                  /* host Activity */
                        drawerLayout,           /* DrawerLayout object */
                        toolbar,
                        R.string.abc_action_mode_done,
                        R.string.abc_action_mode_done
                );
                // Drawer events come to this class, whose DrawerListener methods forward each one
                // to drawerToggle so the toolbar icon follows the drawer.
                drawerLayout.setDrawerListener(this);

                // Makes the toolbar indicator match whether the drawer is open or closed right
                // now.
                drawerToggle.syncState();
                unlockDrawer();
            } else {
                // Screens that are not the main fragment get a drawer that stays closed and no new
                // toggle.
                lockDrawer();
            }
        } else {
            Log.d("NavigationDrawer", "No toolbar!");
        }
    }

    protected boolean isDebug() {
        return RunningApp.getNavigationHelper().isDebug();
    }

    /**
     * Resource shown when the shell image URL is null; subclasses override it to supply a logo.
     */
    protected int defaultLogoRes() {
        return 0;
    }

    /**
     * Only a NavDrawerMenuAdapter can map the fragment in content_fragment to a position; with any
     * other adapter, or an empty container, currentIndex is left as it was.
     */
    protected void initCurrentIndex() {
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_fragment);

        if (menuAdapter instanceof NavDrawerMenuAdapter && currentFragment != null) {
            int currentIndex = ((NavDrawerMenuAdapter) menuAdapter).findCurrentIndex(currentFragment);

            this.currentIndex = currentIndex;
            menuAdapter.setCurrentIndex(currentIndex);
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cleared first so a tap on the current entry, or on an item that is not a NavDrawerItem,
        // cannot reopen a fragment from an earlier tap.
        fragmentToOpen = null;

        // Tapping the entry already shown only closes the drawer; navigate() and the logout check
        // are skipped.
        if (position == currentIndex) {
            drawerLayout.closeDrawers();
            return;
        }

        Object item = parent.getAdapter().getItem(position);
        if (item instanceof NavDrawerItem) {
            NavDrawerItem navDrawerItem = (NavDrawerItem) item;
            // perform() may return null, in which case navigate() makes no transition but still
            // handles a pending logout.
            fragmentToOpen = navDrawerItem.perform();
        }

        drawerLayout.closeDrawers();
        // Navigation starts while the drawer is still closing rather than waiting for
        // onDrawerClosed.
        navigate();
    }

    /**
     * The back stack entry lets Back return to the previous screen; commitAllowingStateLoss avoids
     * an exception when called after the activity saved its state, though the change can then be
     * lost on restore.
     */
    @SuppressLint("CommitTransaction")
    private void transitionTo(Fragment fragment) {
        //so it does not need to be recreated on rotation
        fragment.setRetainInstance(true);

        // update the main content by replacing fragments
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.abc_fade_out,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right
                    )
                    .replace(R.id.content_fragment, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
    }

    /**
     * Lets the toolbar's home button open and close the drawer; returns true when the toggle
     * handled the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    /**
     * A non-empty URL is prepared by NetInteract and fitted inside 125 by 50 pixels keeping its
     * aspect ratio; nothing happens if the logo view is missing.
     */
    private void loadLogoImage(Context context, String imageUrl) {
        NetInteract ni = NetInteract.getInstance();

        if (logoImage != null) {
            if (imageUrl == null) {
                logoImage.setImageResource(defaultLogoRes());
            } else if (TextUtils.isEmpty(imageUrl)) {
                logoImage.setImageDrawable(null);
            } else {
                ni
                        .getPicasso(context)
                        .load(ni.prepareUrl(imageUrl))
                        .resize(125, 50)
                        .centerInside()
                        .into(logoImage);
            }
        }
    }

    /**
     * With no stored user image the profile icon is used; otherwise the icon is the placeholder
     * while Picasso downloads the picture.
     */
    private void loadUserImage(Context context) {
        NetInteract ni = NetInteract.getInstance();
        if (userImage != null) {
            String locIcon = ni.getUserImage();
            if (TextUtils.isEmpty(locIcon)) {
                userImage.setImageResource(R.drawable.profile_icon);
            } else {
                ni
                        .getPicasso(context)
                        .load(ni.prepareUrl(locIcon))
                        .placeholder(R.drawable.profile_icon)
                        .into(userImage);
            }
        }
    }

    @Override
    public void onDrawerOpened(View v) {
        drawerToggle.onDrawerOpened(v);
        // Hides the keyboard on every open so it does not cover the menu.
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the activity's window supplies the token; titleText is used because it
            // is always bound.
            imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerClosed(View v) {
        drawerToggle.onDrawerClosed(v);
    }

    /**
     * The fragment change comes first, then logout; with delayed submits pending the user must
     * choose, since logging out deletes them, otherwise logout happens at once.
     */
    public void navigate() {
        if (fragmentToOpen != null) {
            transitionTo(fragmentToOpen);
        }
        fragmentToOpen = null;

        if (isPendingLogOut) {
            if (DelayedSubmitReceiver.isPending()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(DelayedSubmitReceiver.getCurrentTitle())
                        .setMessage(R.string.log_out_warning)
                        .setPositiveButton(R.string.stay, null)
                        .setNegativeButton(R.string.logout, (dialog, which) -> {
                            DelayedSubmitReceiver.removeAllPendingSubmits();
                            logOut();
                        })
                        .setOnDismissListener(dialog -> isPendingLogOut = false)
                        .show();
            } else {
                logOut();
            }
        }
    }

    protected void beginLogOut() {
        isPendingLogOut = true;
    }

    /**
     * Clears the database helper, every notification and the network session, then finishes this
     * activity and opens LoginActivity with the "logout" extra set.
     */
    protected void logOut() {
        isPendingLogOut = false;

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("logout", true);
        CupboardDBHelper.clearInstance();
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        NetInteract.getInstance().logOut();
        getActivity().finish();
        getActivity().startActivity(intent);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        drawerToggle.onDrawerStateChanged(newState);
    }

    /**
     * Returns the app's version name, or an empty string if the package lookup fails.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            Log.e("NavigationDrawer", "getBuildInfo", e);
            return "";
        }
    }

    /**
     * Fixed label shown in brackets after the version in feedback text.
     */
    private String getBuildInfo() {
        return "201215.0924";
    }

    public void close() {
        drawerLayout.closeDrawers();
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps; the body starts with blank lines
     * from getFeedbackInfo, leaving room to type above the details.
     */
    protected void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer.one@mail.example", "developer.two@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name) + " Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, getFeedbackInfo());
        getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.send_feedback)));
    }

    /**
     * Server version comes from shared preferences and is empty if never saved; the same text is
     * shown by the debug "info" entry.
     */
    protected String getFeedbackInfo() {
        return "\n\n\nHost: " + NetInteract.getInstance().getHost() +
                "\nServer: " + getServerVersion(getActivity()) +
                "\nClient: " + getVersion() +
                " (" + getBuildInfo() + ")" +
                "\nModel: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nAndroid: " + Build.VERSION.RELEASE + " (api " + Build.VERSION.SDK_INT + ")" +
                "\nDisplay: " + getScreenSize() + getDensity() +
                "\nLocale: " + NetInteract.getInstance().getLocale().getDisplayName() +
                "\nTime zone: " + NetInteract.getInstance().getTimeZone().getID();
    }

    /**
     * Pixel size then dp size with a trailing space before the density, e.g. "1080x1920 (360x640)
     * ".
     */
    private String getScreenSize() {
        return getActivity().getResources().getDisplayMetrics().widthPixels + "x" + getActivity().getResources().getDisplayMetrics().heightPixels +
                " (" + getActivity().getResources().getConfiguration().screenWidthDp + "x" + getActivity().getResources().getConfiguration().screenHeightDp + ") ";
    }

    /**
     * Standard densities map to bucket names; any other is printed as its number, e.g. 420 gives
     * "420".
     */
    private String getDensity(){
        switch(getActivity().getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "" + getActivity().getResources().getDisplayMetrics().densityDpi;
        }
    }

    /**
     * The clicked index is matched against the position in items, so adding or reordering entries
     * means updating both the array and the checks.
     */
    protected void showDebugMenu() {
        final CharSequence[] items = {
                "break them all", "break token", "break password", "break cookies", "go to app manager",
                "crash!", "clear certificates", "info", "proxy", "upgrade db", "(╯°□°）╯︵ ┻━┻"};
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Entry 0 breaks token, password and cookies together; entries 1 to 3 break each
                // one alone.
                if (item == 0) {
                    NetInteract.getInstance().breakToken();
                    NetInteract.getInstance().breakPassword();
                    NetInteract.getInstance().breakCookies();
                    Toast.makeText(getActivity(), "token, password, cookies x_x", Toast.LENGTH_SHORT).show();
                }
                if (item == 1) {
                    NetInteract.getInstance().breakToken();
                    Toast.makeText(getActivity(), "breakToken", Toast.LENGTH_SHORT).show();
                }
                if (item == 2) {
                    NetInteract.getInstance().breakPassword();
                    Toast.makeText(getActivity(), "breakPassword", Toast.LENGTH_SHORT).show();
                }
                if (item == 3) {
                    NetInteract.getInstance().breakCookies();
                    Toast.makeText(getActivity(), "breakCookies", Toast.LENGTH_SHORT).show();
                }
                if (item == 4) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivity(intent);
                }
                // Thrown on the UI thread, so the app ends with a crash.
                if (item == 5) {
                    throw new RuntimeException("Test Crash");
                }
                if (item == 6) {
                    NetInteract.getInstance().clearCertificates();
                    Toast.makeText(getActivity(), "clearCertificates", Toast.LENGTH_SHORT).show();
                }
                if (item == 7) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Info")
                            .setMessage(getFeedbackInfo())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                }
                if (item == 8) {
                    debugProxyDialog(getActivity());
                }
                // Runs the database upgrade with no message to the user.
                if (item == 9) {
                    CupboardDBHelper.upgradeDB();
                }
                if (item == 10) {
                    // clearApplicationUserData wipes all of the app's data and stops the app.
                    ActivityManager dataManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    dataManager.clearApplicationUserData();
                }
            }
        }).show();
    }

    /**
     * An empty stored host means the proxy is off, and the field is then filled with a default
     * host; "enable" saves the edited text, "disable" saves an empty string.
     */
    public static void debugProxyDialog(FragmentActivity activity) {
        NetInteract ni = NetInteract.getInstance();

        EditText et = new EditText(activity);
        String proxy = ni.getDebugProxyHost();
        String title;
        if ("".equals(proxy)) {
            title = "Debug proxy" + " [off]";
            proxy = "192.168.2.1";
        } else {
            title = "Debug proxy" + " [on]";
        }
        et.setText(proxy);

        new AlertDialog.Builder(activity)
                .setView(et)
                .setTitle(title)
                .setPositiveButton("enable", (dialog, which) -> ni.setDebugProxyHost(et.getText().toString()))
                .setNegativeButton("disable", (dialog, which) -> ni.setDebugProxyHost(""))
                .show();
    }

    /**
     * Compares the stored server version with "11.03" through StringUtil.isSupportedVersion.
     */
    public static boolean serverSupportsOffline(Context context) {
        String ver = getServerVersion(context);
        return StringUtil.isSupportedVersion(ver, "11.03");
    }

    /**
     * Uses the application context, so it can be called with no activity at hand.
     */
    public static boolean serverNotOlderThen(String ver) {
        String curVer = getServerVersion(RunningApp.getContext());
        return StringUtil.isSupportedVersion(curVer, ver);
    }

    /**
     * Reads "server_version" from default shared preferences, giving an empty string when it was
     * never stored.
     */
    protected static String getServerVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("server_version", "");
    }

    public static void offlineNotAvailableDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.offline_not_available)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Locked closed, the drawer cannot be opened by swiping.
     */
    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
