package com.fenmemex.mobilecore.form;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow replaces addTab/getTabWidget/setCurrentTab with a list of specs and no tab
 * strip; these shadows implement nothing, so the framework's TabHost and TabSpec code runs (a form's tabs build
 * their indicators in the TabWidget and switch their content as on a device). Registered for every test and the
 * start launcher in robolectric.properties.
 */
public final class FrameworkTabShadows {

    private FrameworkTabShadows() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
