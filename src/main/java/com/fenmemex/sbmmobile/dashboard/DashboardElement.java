/*
 * A navigation element for one dashboard that builds the paths of its server endpoints. isSystem
 * and hasShareOptions, both false by default, decide useAdminMode. useAdminMode adds
 * adminMode=true to the widget-create, update and content URLs. viewId is kept separately from the
 * element id and is what the menu pinning request sends.
 */
package com.fenmemex.sbmmobile.dashboard;

import com.fenmemex.mobilecore.homescreen.NavElement;

public class DashboardElement extends NavElement {
    private boolean isSystem = false;
    private boolean hasShareOptions = false;
    private int viewId;

    public DashboardElement(String link, int id) {
        super(link, id);
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    /**
     * Admin mode applies only when neither flag is set, so a freshly built element uses it.
     */
    public boolean useAdminMode() {
        return !hasShareOptions && !isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    public void setHasShareOptions(boolean hasShareOptions) {
        this.hasShareOptions = hasShareOptions;
    }

    public String addWidgetUrl() {
        String result = "/commonsvc/workcenter/menuItem/create";
        if (useAdminMode()) {
            // Uses "?" here, while contentUrl uses "&" because its path already carries a query.
            result = result + "?adminMode=true";
        }

        return result;
    }

    public String updateUrl() {
        String url = baseUpdateUrl();
        if (useAdminMode()) {
            url = url + "?adminMode=true";
        }
        return url;
    }

    /**
     * The bare update path, without the admin flag.
     */
    public static String baseUpdateUrl() { return "/commonsvc/workcenter/menuItem/update"; }

    public String contentUrl() {
        // For example, id 5 in admin mode gives ...all?parentId=5&adminMode=true.
        String result = "/commonsvc/workcenter/menuItem/all?parentId=" + getId();
        if (useAdminMode()) {
            result += "&adminMode=true";
        }

        return result;
    }
}
