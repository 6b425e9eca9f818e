/*
 * Builds an Android TabHost with one tab per child item, keyed by item name, and serves each tab's
 * content from that item's own view. Tab names map to positions through getTabIndex, and those
 * positions drive hiding, activation, scrolling and the action series stored per tab. A tab counts
 * as visible when its indicator view is visible, so the searches over fields skip hidden tabs.
 * createView must run first, since every tab method uses tabHost.
 */
package com.fenmemex.mobilecore.form.containers;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.ArrayList;
import java.util.List;

public class TabHostContainer extends Container implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {

    /**
     * Returned by findPreviousVisibleTab when every other tab is hidden.
     */
    private final static int NO_VISIBLE_TABS = -1;
    Context context;
    private TabHost tabHost;

    /**
     * Keyed by tab index; entries are created on demand by getOnTabActivatedActions.
     */
    SparseArray<ActionSeries> onTabActivatedActions = new SparseArray<ActionSeries>();
    SparseArray<ActionSeries> onTabDeActivatedActions = new SparseArray<ActionSeries>();

    /**
     * Starts at 0 because the first added tab becomes current; onTabChanged uses it to run the
     * leaving tab's deactivation actions.
     */
    private int previousActiveTab = 0;

    public TabHostContainer(String name) {
        super(name);
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        tabHost = (TabHost) getLayoutInflater(context).inflate(R.layout.tabhost, null);
        // setup must run before addTab when the TabHost is inflated outside a TabActivity.
        tabHost.setup();

        // i follows the item position, so the indicator at the same index is the one styled.
        int i = 0;
        for (FormItem item : items) {
            // Each child's view is created first so createTabContent can return it.
            item.createView(context);
            tabHost.addTab(
                    tabHost.newTabSpec(item.getName())
                            .setIndicator(item.getDisplay())
                            .setContent(this));

            // Only TabContainer children get the restyled title and tinted indicator; other items
            // keep the default indicator.
            if (item instanceof TabContainer) {
                View indicatorView = tabHost.getTabWidget().getChildTabViewAt(i);
                TextView textView = (TextView) indicatorView.findViewById(android.R.id.title);
                textView.setAllCaps(false); // disable ALL CAPS in tab titles
                textView.setTextAppearance(context, R.style.Base_TextAppearance_AppCompat_Subhead);
                ((TabContainer) item).setTitleView(textView);
                indicatorView.setBackgroundResource(R.drawable.tab_indicator_material);
                indicatorView.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.cyanea_accent));
            }
            i++;
        }
        // Registered after the loop, so the tab selected while adding tabs does not reach
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);

        return tabHost;
    }

    @Override
    public View createTabContent(String tag) {
        // Returns the view of the first item with a matching name, or null if none matches.
        for (FormItem item : items)
            if (tag.equals(item.getName()))
                return item.getView();

        return null;
    }

    @Override
    public View getView() {
        return tabHost;
    }

    /**
     * By default all tabs are visible. Method allows to hide/show tabs.
     *
     * @param tabName
     * @param hide    true = hide, false = show
     */
    public void hideTab(String tabName, boolean hide) {
        // tabName must name an existing tab: getTabIndex returns items.size() for an unknown name,
        // which is past the last tab.
        int tabIndex = getTabIndex(tabName);
        TabWidget tw = tabHost.getTabWidget();
        View tabView = tw.getChildTabViewAt(tabIndex);
        tabView.setVisibility(hide ? View.GONE : View.VISIBLE);
        // Tab content is toggled only when this tab is the current one, since only that content is
        // shown.
        if (tabHost.getCurrentTab() == tabIndex) {
            FormItem item = items.get(tabIndex);
            item.getWrappedView().setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        // Hiding the current tab moves selection to a visible neighbour, preferring earlier tabs;
        // if none is visible, the current tab stays.
        if (hide && tabHost.getCurrentTab() == tabIndex) {
            int visibleTabIndex = findPreviousVisibleTab(tabIndex);
            if (visibleTabIndex != NO_VISIBLE_TABS)
                tabHost.setCurrentTab(visibleTabIndex);
        }
        // The cast requires the tab's item to be a Container.
        if (getForm() instanceof TransitionFormFragment)
            ((TransitionFormFragment) getForm()).onSectionVisibilityChange((Container) items.get(tabIndex), !hide);
    }

    public void activateTab(String tabName) {
        int tabIndex = getTabIndex(tabName);
        tabHost.setCurrentTab(tabIndex);

        // Scrolling brings the activated tab's indicator into view in the tab strip.
        scrollToTab(tabIndex);
    }

    private void scrollToTab(int tabIndex) {
        TabWidget tw = tabHost.getTabWidget();
        View tabView = tw.getChildTabViewAt(tabIndex);
        // The indicator's left edge within the TabWidget is used as the scroll offset; the
        // TabWidget's parent must be a HorizontalScrollView.
        int offset = tabView.getLeft();
        HorizontalScrollView hsv = (HorizontalScrollView) tw.getParent();
        hsv.smoothScrollTo(offset, 0);
    }

    /**
     * Example: with tabs 0 to 3 and tabs 0 and 1 hidden, hiding tab 2 checks 1 and 0, then 3, and
     * returns 3.
     */
    private int findPreviousVisibleTab(int tabIndex) {
        // going backward
        for (int i = tabIndex - 1; i >= 0; i--)
            if (isTabVisible(i)) {
                return i;
            }
        // going forward
        int tabsCount = tabHost.getTabWidget().getTabCount();
        for (int i = tabIndex + 1; i < tabsCount; i++) {
            if (isTabVisible(i)) {
                return i;
            }
        }
        return NO_VISIBLE_TABS;
    }

    private boolean isTabVisible(int tabIndex) {
        TabWidget tw = tabHost.getTabWidget();
        View tabView = tw.getChildTabViewAt(tabIndex);
        return tabView.getVisibility() == View.VISIBLE;
    }

    public boolean isTabVisible(String tabName) {
        int tabIndex = getTabIndex(tabName);
        return isTabVisible(tabIndex);
    }

    public boolean isTabActivated(String tabName) {
        return tabHost.getCurrentTab() == getTabIndex(tabName);
    }

    /**
     * Linear search by name; i ends at size when nothing matches.
     */
    private int getTabIndex(String tabName) {
        int i;
        int size = items.size();
        for (i = 0; i < size; i++) {
            FormItem item = items.get(i);
            if (tabName.equals(item.getName())) {
                break;
            }
        }
        return i;
    }

    /**
     * Checks if this container contains specified tab.
     *
     * @param name Tab name
     * @return Boolean flag
     */

    public boolean containsTab(String name) {
        for (FormItem item : items) {
            if (name.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    private void setCurrentTabNoAnimation(int tabNo) {
        LayoutTransition mLayoutTransitioner;
        // The content view's transition is removed for the switch and then put back, so the tab
        // changes without animation.
        mLayoutTransitioner = tabHost.getTabContentView().getLayoutTransition();
        tabHost.getTabContentView().setLayoutTransition(null);
        tabHost.setCurrentTab(tabNo);
        tabHost.getTabContentView().setLayoutTransition(mLayoutTransitioner);
    }

    @Override
    public FormItem findFormItemAndOpen(String fieldName) {
        int tabsCount = items.size();
        for (int i = 0; i < tabsCount; i++) {
            // Hidden tabs are skipped, so fields inside them are never opened.
            if (isTabVisible(i)) {
                FormItem item = items.get(i);
                // The tab itself can match by name; otherwise the search goes into it, which
                // requires every tab to be a Container.
                if (!fieldName.equals(item.getName()))
                    item = ((Container) item).findFormItemAndOpen(fieldName);
                if (item != null) {
                    setCurrentTabNoAnimation(i);
                    return item;
                }
            }
        }
        return null;
    }

    public ActionSeries getOnTabActivatedActions(String tabName, boolean activated) {
        // Get-or-create, so callers can add actions before the tab is ever switched to.
        SparseArray<ActionSeries> actions = (activated) ? onTabActivatedActions : onTabDeActivatedActions;
        int tabIndex = getTabIndex(tabName);
        ActionSeries onTabActions = actions.get(tabIndex);
        if (onTabActions == null) {
            onTabActions = new ActionSeries();
            actions.put(tabIndex, onTabActions);
        }
        return onTabActions;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Example: switching from tab 0 to tab 2 runs the activation actions of 2, then the
        // deactivation actions of 0, then records 2 as the previous tab.
        int tabIndex = tabHost.getCurrentTab();
        ActionSeries onTabActions = onTabActivatedActions.get(tabIndex);
        if (onTabActions != null)
            onTabActions.perform();

        onTabActions = onTabDeActivatedActions.get(previousActiveTab);
        if (onTabActions != null)
            onTabActions.perform();


        previousActiveTab = tabHost.getCurrentTab();
    }

    @Override
    public void restoreRequiredFields() {
        // Only Container children are asked to restore their required fields.
        for (FormItem item : items)
            if (item instanceof Container)
                ((Container) item).restoreRequiredFields();
    }

    @Override
    public void restructureItems() {
    }


    @Override
    public List<FormItem> findAllShowAlwaysFields() {
        List<FormItem> found = new ArrayList<FormItem>();
        int tabsCount = items.size();
        for (int i = 0; i < tabsCount; i++) {
            // Every tab must be a Container for the cast below.
            if (isTabVisible(i)) {                               // look for visible tabs
                Container tab = (Container) items.get(i);
                found.addAll(tab.findAllShowAlwaysFields());
            }
        }
        return found;
    }

    @Override
    public boolean canBeFoundInVisibleContainer(FormItem target) {
        int tabsCount = items.size();
        for (int i = 0; i < tabsCount; i++) {
            // True as soon as one visible tab reports the target; hidden tabs are never searched.
            if (isTabVisible(i)) {                               // look for visible tabs
                Container tab = (Container) items.get(i);
                if (tab.canBeFoundInVisibleContainer(target))
                    return true;
            }
        }
        return false;
    }


}
