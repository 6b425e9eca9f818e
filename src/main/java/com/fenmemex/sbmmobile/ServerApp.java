/*
 * Models one entry of the server's application list: a plain app, an application group or a
 * solution, told apart by group id and group type. Equality, request parameters and icon choice
 * all follow from that group context. Its static methods keep the cached app list, the selected
 * app and the dashboard choice in the default SharedPreferences. Every key carries the
 * host-and-user string, so each server account keeps its own values. Dashboard keys also carry the
 * selected app's group context, so each context remembers its own dashboard.
 */
package com.fenmemex.sbmmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.LoadableIcon;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;

import java.util.ArrayList;

/**
 * Representation of application from server. Content of application on home
 * screen.
 */
public class ServerApp extends BaseElement {

    /**
     * Marks both the group id and the group type as unset.
     */
    public static final int NO_APP_GROUP = -1;

    private String imageUrl;

    /**
     * Numeric kind and id of a context, as built by getContextData.
     */
    public static class ContextData {

        public int type;

        public int id;

    }

    /**
     * Negative, so an item with this id counts as empty in isEmpty.
     */
    public static final int LOAD_MORE_ID = -1;

    private int appGroupId = NO_APP_GROUP;
    private int appGroupType  = NO_APP_GROUP;


    private String fullName = null;
	private String additionalInfo = "";
    private boolean showUnsupportedMessage = false;

    public ServerApp(String appName, int appId) {
        super(appName, appId);
    }

    public boolean hasLocalContext() {
        // Both parts must be set; an element with only one of them behaves as a plain app.
        return appGroupId != NO_APP_GROUP && appGroupType != NO_APP_GROUP;
    }

    public boolean isAppGroup() {
        // type 2 is a solution (domain)
        return appGroupType != 2;
    }

    public int getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(int appGroupId) {
        this.appGroupId = appGroupId;
    }

    public int getAppGroupType() {
        return appGroupType;
    }

    public void setAppGroupType(int appGroupType) {
        this.appGroupType = appGroupType;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Builds the query suffix that scopes a request to this context, for example group 7 of type 1
     * gives "&appGroupId=7". Type 2 uses solutionId, and any other type, or no context, gives an
     * empty string.
     */
    public String requestParam() {
        String appParam = "";
        if (hasLocalContext()) {
            switch (appGroupType) {
                case 2:
                    appParam = "&solutionId=" + getAppGroupId();
                    break;
                case 0:
                case 1:
                    appParam = "&appGroupId=" + getAppGroupId();
            }
        }
        return appParam;
    }

    /**
     * Parses the app list last stored by saveAppsListJson for the current host and user; a missing
     * entry reaches the parser as null.
     */
    public static ArrayList<ServerApp> getCachedApps() {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String defVal = null;
        String json = sharedPref.getString(getAppsListKey(), defVal);
        AppsListData parsedApps = JsonNavigationParser.getServerApps(json);
        return parsedApps.getApps();
    }

    private static String getAppsListKey() {
        return "app_lists_" + getHostAndUser();
    }

    public static void saveAppsListJson(String json) {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getAppsListKey(), json).apply();
    }

    /**
     * When no selection was ever saved for this host and user, "all" is returned unchanged.
     * Otherwise the app is rebuilt from the stored fields, with defaults filling any field that is
     * missing.
     */
    public static ServerApp loadSelectedApp(ServerApp all) {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.contains(getSelectedAppIdKey())) {
            return all;
        }
        final int defId = 1;
        final String allLabel = "All"; //TODO get label from resources
        int id = sharedPref.getInt(getSelectedAppIdKey(), defId);
        int groupId = sharedPref.getInt(getSelectedAppGroupKey(), NO_APP_GROUP);
        int groupType = sharedPref.getInt(getSelectedAppTypeKey(), NO_APP_GROUP);
        String label = sharedPref.getString(getSelectedAppNameKey(), allLabel);
        String iconUrl = sharedPref.getString(getSelectedAppIconKey(), null);

        ServerApp app = new ServerApp(label, id);
        app.setAppGroupType(groupType);
        app.setAppGroupId(groupId);
        app.setImageUrl(iconUrl);
        return app;
    }

    /**
     * Writes all five fields in one edit, so loadSelectedApp reads back a consistent set.
     */
    public static void saveSelectedApp(ServerApp app) {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit()
                .putInt(getSelectedAppIdKey(), app.getId())
                .putInt(getSelectedAppGroupKey(), app.getAppGroupId())
                .putInt(getSelectedAppTypeKey(), app.getAppGroupType())
                .putString(getSelectedAppNameKey(), app.getName())
                .putString(getSelectedAppIconKey(), app.imageUrl)
                .apply();
    }

    private static String getSelectedAppIdKey() {
        return "selected_app_" + getHostAndUser();
    }

    private static String getSelectedAppGroupKey() {
        return "selected_app_group_" + getHostAndUser();
    }

    private static String getSelectedAppTypeKey() {
        return "selected_app_type_" + getHostAndUser();
    }

    private static String getSelectedAppNameKey() {
        return "selected_app_name_" + getHostAndUser();
    }

    private static String getSelectedAppIconKey() {
        return "selected_app_icon_" + getHostAndUser();
    }

    private static String getHostAndUser() {
        return NetInteract.getInstance().getHostAndUser();
    }

    public static void setDashboardInfo(NavElement dashboardInfo) {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit()
                .putInt(getDashboardIdKey(), dashboardInfo.getId())
                .putString(getDashboardNameKey(), dashboardInfo.getName())
                .apply();
    }

    public static void clearDashboardInfo() {
        // Writes the same values that getDashboardId and getDashboardName return by default, id 0
        // and "", so a cleared dashboard reads as never set.
        setDashboardInfo(new NavElement("", 0));
    }

    public static int getDashboardId() {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final int defVal = 0;
        return sharedPref.getInt(getDashboardIdKey(), defVal);
    }

    public static String getDashboardName() {
        Context context = RunningApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String defVal = "";
        return sharedPref.getString(getDashboardNameKey(), defVal);
    }

    private static String getDashboardIdKey() {
        return "dashboardId_" + getDashBoardKeySuffix();
    }

    private static String getDashboardNameKey() {
        return "dashboardName_" + getDashBoardKeySuffix();
    }

    /**
     * Builds the suffix as groupType_groupId_hostAndUser. Calling getSelectedApp(null) may load
     * and cache the selection in PinnedApps. When no app is selected, a placeholder with both
     * parts unset gives "-1_-1_" followed by the host and user.
     */
    private static String getDashBoardKeySuffix() {
        ServerApp selectedApp = PinnedApps.getSelectedApp(null);
        if (selectedApp == null) {
            selectedApp = new ServerApp("", -2);
        }
        return selectedApp.getAppGroupType() + "_" + selectedApp.getAppGroupId() + "_" + getHostAndUser();
    }

    public void setImageUrl(String imageUrl) {
        // The literal text "null" is stored as a real null, so initIcon falls back to the local
        // icon.
        this.imageUrl = "null".equals(imageUrl) ? null : imageUrl;
    }

    @Override
    protected LoadableIcon initIcon() {
        if (!TextUtils.isEmpty(imageUrl)) {
            return new LoadableIcon(imageUrl, iconSize());
        }
        return getLocalIcon();
    }


    /**
     * Shared across all instances; 0 means not yet measured.
     */
    private static int size;

    /**
     * Measured once from the bitmap height of the default app drawable and reused for every remote
     * icon.
     */
    private int iconSize() {
        if (size == 0) {
            Drawable icon = RunningApp.getContext().getResources().getDrawable(R.drawable.app_default);
            size = ((BitmapDrawable) icon).getBitmap().getHeight();
        }
        return size;
    }

    /**
     * Empty elements get a blank icon. An element with no group id gets the "all" icon. Type 1
     * gets the group icon, and everything else gets the default app icon.
     */
    protected LoadableIcon getLocalIcon() {
        if (this.isEmpty()) {
            return new LoadableIcon();
        }
        int iconId;
        if (getAppGroupId() == NO_APP_GROUP) {
            iconId = R.drawable.all;
        } else if (getAppGroupType() == 1) {
            iconId = R.drawable.app_group;
        } else {
            iconId = R.drawable.app_default;
        }
        return new LoadableIcon(iconId, true);
    }


    @Override
    public void performTransaction(FragmentManager fragmentManager) {
        // Choosing this element in the UI makes it the pinned selection and persists it.
        PinnedApps.setSelectedApp(this);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj instanceof ServerApp) {
            ServerApp another = (ServerApp) obj;
            // When both sides have group context, only type and group id count, so two entries
            // with different ids but the same group are equal. Otherwise both must lack context
            // and share the same id.
            if (hasLocalContext() && another.hasLocalContext()) {
                equal = another.getAppGroupType() == getAppGroupType()
                        && another.getAppGroupId() == getAppGroupId();
            } else {
                equal = hasLocalContext() == another.hasLocalContext()
                        && getId() == another.getId();
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Built only from group id and type, so every element without group data hashes alike.
        final String key = getAppGroupId() + " " + getAppGroupType();
        return key.hashCode();
    }

    @Override
    public CharSequence getNameAsCharSequence() {
        if (fullName == null) {
            return name;
        }
        // Shows the full name in parentheses, e.g. "HR (Human Resources)".
        return name + " (" + fullName + ")";
    }


    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAppInfoURL() {
        String url;
        if (hasLocalContext()) {
            // A group context asks for app info by group. A plain app lists its menu items, using
            // its own id as the parent.
            url = "/commonsvc/workcenter/appInfo?applicationGroupId=" + getAppGroupId() + "&applicationGroupType=" + getAppGroupType();
        } else {
            url = "/commonsvc/workcenter/menuItem/all?parentId=" + id + "&adminMode=false";
        }
        return url;
    }

    public ContextData getContextData() {
        ContextData data = new ContextData();
        // Only the group id is checked here, not the type. Types 0 and 1 map to kind 2, any other
        // type maps to kind 3, and no group maps to kind 1 with id 0.
        if (this.appGroupId != NO_APP_GROUP) {
            // types 0 and 1 are application groups, anything else is a solution
            if (appGroupType == 0 || appGroupType == 1) {
                data.type = 2;
                data.id = appGroupId;
            } else {
                data.type = 3;
                data.id = appGroupId;
            }
        } else {
            data.type = 1;
            data.id = 0;
        }
        return data;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        builder.append(" ");
        builder.append(fullName);
        builder.append(" ");
        builder.append(additionalInfo);
        return builder.toString();
    }

    public boolean isEmpty() {
        // Covers LOAD_MORE_ID and any other negative id, such as the -2 placeholder in
        // getDashBoardKeySuffix.
        return id < 0;
    }

    public boolean isShowUnsupportedMessage() {
        return showUnsupportedMessage;
    }

    public void setShowUnsupportedMessage(boolean showUnsupportedMessage) {
        this.showUnsupportedMessage = showUnsupportedMessage;
    }
}
