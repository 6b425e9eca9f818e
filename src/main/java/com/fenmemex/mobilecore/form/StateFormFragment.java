/*
 * Shows a record form whose state transitions are offered in three places: a toolbar submenu, a
 * popup on the main floating button and, in approval mode, a second floating button. Loading the
 * form items also reads the transitions from the parser and narrows them to the current subset for
 * the simple-view setting. Unless the form carries its own mobile options, the same step fetches
 * required-field ids over the network. initUI then marks those fields required, and toggling
 * simple view rebuilds the current transitions, the buttons and the menu together. A scan receiver
 * runs between resume and pause.
 */
package com.fenmemex.mobilecore.form;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.JsonStateFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.iscan.ScanReceiver;

import java.util.ArrayList;
import java.util.List;

public class StateFormFragment extends FormFragment {
    private SubMenu subMenu;
    private MenuItem transitionsMenu;
    private List<Transition> transitions = new ArrayList<>();
    private List<Transition> allTransitions = new ArrayList<>();
    /**
     * Ids of fields to mark required, filled in getFormItems and empty when the form carries
     * mobile options; initUI and toggleSimpleView read it.
     */
    private ArrayList<Integer> requiredFieldsIds;
    /**
     * True when both an allowed approve and an allowed reject transition exist; the main button
     * then starts the approve transition directly instead of opening a menu.
     */
    private boolean approvalFAB = false;
    /**
     * Second floating button, shown only in approval mode, where it starts the reject transition.
     */
    private ImageView secondFAB;
    /**
     * Created on the first resume and reused afterwards, so each start in onResume pairs with a
     * stop in onPause.
     */
    ScanReceiver scanReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up before any reload, because initFAB and the hide and show animations use it.
        secondFAB = getView().findViewById(R.id.fab_button2);
        // When this record matches the id stored as deleted, the marker is cleared and the
        // fragment closes instead of loading a form for it.
        if (recordId == deletedRecordId) {
            resetDeletedRecordId();
            closeFormFragment();
        } else if (shouldReloadForm(savedInstanceState)) {
            reLoadForm();
        }
    }

    /**
     * Reloads on a fresh start, when the saved state asked for it, or when there is no container.
     * It never reloads while a load is already running or notes are being refreshed.
     */
    private boolean shouldReloadForm(Bundle savedInstanceState) {
        return (savedInstanceState == null || savedInstanceState.getBoolean("shouldReload", false)
                || container == null) && !formIsLoading && !shouldRefreshNotes;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fragment that was not visible when saved asks to be reloaded when it is recreated.
        outState.putBoolean("shouldReload", !isVisible());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected ArrayList<FormItem> getFormItems() throws JsonAnswerException {
        final ArrayList<FormItem> formItems = super.getFormItems();

        // Both transition lists are filled here, before initUI builds the menu and buttons from
        // them.
        allTransitions = getJsonFormParser().getTransitions();
        updateCurrentTransitions();
        // Cached for onFABPressed and for the menu visibility in addTransitionsToMenu.
        approvalFAB = isApprovalFABMode();

        // if we have mobile required options - no need to request formMetaData
        if (getJsonFormParser().isMobileOptionPresent()) {
            requiredFieldsIds = new ArrayList<>();
        } else {
            // Without mobile options, required fields come from the table metadata, fetched
            // synchronously with SSO auth; the same response supplies the project id while it is
            // still -1.
            String requiredFieldsUrl = UrlConstructor.getMetaDataUrl(getProjectId(), tableId);
            String responseString = NetInteract.getInstance().requestText(requiredFieldsUrl,
                    NetInteract.AuthType.SSO
            );
            requiredFieldsIds = JsonFormParser.parseRequiredFiledIds(responseString);
            if (projectId == -1) {
                projectId = JsonFormParser.parseProjectId(responseString);
            }
        }
        return formItems;
    }

    /**
     * allTransitions keeps every transition, while transitions holds the subset for the current
     * view mode; the rest go under the More submenu.
     */
    private void updateCurrentTransitions() {
        transitions = FormUtilsKt.filterCurrent(allTransitions, isSimpleView());
    }

    @Override
    protected JsonFormParser createJsonFormParser() {
        return new JsonStateFormParser();
    }

    @Override
    protected void initUI(ArrayList<FormItem> fieldList) {
        super.initUI(fieldList);
        addTransitionsToMenu();

        // Ids with no matching field are skipped.
        for (Integer fieldId : requiredFieldsIds) {
            Field field = findFieldById(fieldId);
            if (field != null) {
                field.setRequired(true);
            }
        }

        // Runs after the required flags are set, because toggleSimpleView only acts when required
        // fields or mobile options exist.
        if (isSimplifiedPrefEnabled()) {
            toggleSimpleView();
        }
        // With neither required fields nor mobile options, simple view would change nothing, so
        // its icon is hidden.
        if (requiredFieldsIds.size() == 0 && !getJsonFormParser().isMobileOptionPresent()) {
            hideSimplifiedModeIcon();
        }
    }

    @Override
    public void toggleSimpleView() {
        // Simple view needs something to narrow to; otherwise the call is ignored. After
        // switching, the current transitions are recomputed and the buttons and menu are rebuilt
        // from them.
        if ((requiredFieldsIds != null && requiredFieldsIds.size() > 0)
                || getJsonFormParser().isMobileOptionPresent()) {
            super.toggleSimpleView();
            updateCurrentTransitions();
            initFAB();
            addTransitionsToMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.state_form, menu);

        transitionsMenu = menu.findItem(R.id.transitions);
        subMenu = transitionsMenu.getSubMenu();

        // The transitions item starts hidden; only addTransitionsToMenu in approval mode makes it
        // visible.
        transitionsMenu.setVisible(false);

        // transitions stays empty until getFormItems has run, so a menu created before the form
        // loads is filled later by initUI.
        if (!transitions.isEmpty()) {
            addTransitionsToMenu();
        }

        initSimplifiedModeMenu(menu);
        initAddMenu(menu);
    }

    public void addTransitionsToMenu() {
        // When a toolbar exists, its item is looked up again so the submenu refers to the menu
        // currently shown; if the item is absent, nothing is rebuilt.
        if (toolbar != null) {
            final MenuItem transitionsItem = toolbar.getMenu().findItem(R.id.transitions);
            if (transitionsItem == null) {
                return;
            }
            transitionsMenu = transitionsItem;
            subMenu = transitionsItem.getSubMenu();
        }
        // Cleared first so that repeated calls, such as from toggleSimpleView, do not duplicate
        // entries.
        subMenu.clear();
        addTransitionsToMenu(subMenu);

        // In approval mode the main button no longer opens a popup, so the toolbar submenu is
        // shown as the route to the other transitions.
        if (approvalFAB) {
            transitionsMenu.setVisible(true);
        }
    }

    /**
     * Searches every transition, not only the current subset, ignoring case, and begins the first
     * whose name matches. Returns false when none matches, so callers can try another spelling.
     */
    private boolean beginTransitionByName(final String transitionNameForFind) {
        for (final Transition curTrans : allTransitions) {
            if (curTrans.getName().equalsIgnoreCase(transitionNameForFind)) {
                curTrans.begin(StateFormFragment.this);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: allowed transitions named Approved and Reject give true, but if the reject one has
     * show option HIDE the result is false. Names are compared exactly, with case significant.
     */
    private boolean isApprovalFABMode() {
        boolean hasApprove = false;
        boolean hasReject = false;

        for (final Transition curTrans : allTransitions) {
            hasApprove |= (curTrans.isAllowed() && curTrans.matches("Approve", "Approved"));
            hasReject |= (curTrans.isAllowed() && curTrans.matches("Reject", "Rejected"));
            if (hasApprove && hasReject) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initFAB() {
        // With no current transitions both buttons are hidden and the superclass setup is skipped.
        if (transitions == null || transitions.size() == 0) {
            fabButton.setVisibility(View.GONE);
            secondFAB.setVisibility(View.GONE);
        } else {
            // The mode is recomputed from allTransitions here rather than read from approvalFAB.
            if (isApprovalFABMode()) {
                secondFAB.setVisibility(View.VISIBLE);
                fabButton.setImageResource(R.drawable.ic_check_vec);
                secondFAB.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tries the name Reject first, then Rejected.
                                if (!beginTransitionByName("Reject")) {
                                    beginTransitionByName("Rejected");
                                }
                            }
                        }
                );
            } else {
                fabButton.setImageResource(R.drawable.ic_edit_vec);
            }
            super.initFAB();
        }
    }

    @Override
    protected void hideFAB() {
        super.hideFAB();
        if (secondFAB != null) {
            // Slides the second button down by its height plus its bottom margin so it leaves the
            // screen along with the main button; showFAB moves it back to zero offset.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) secondFAB.getLayoutParams();
            int bottomMargin = layoutParams.bottomMargin;
            secondFAB.animate()
                     .translationY(secondFAB.getHeight() + bottomMargin)
                     .setInterpolator(new AccelerateInterpolator(2))
                     .start();
        }
    }

    @Override
    protected void showFAB() {
        super.showFAB();
        if (secondFAB != null) {
            secondFAB
                    .animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();
        }
    }

    @Override
    protected void onFABPressed() {
        // Approve is tried before Approved, mirroring the reject button.
        if (approvalFAB) {
            if (!beginTransitionByName("Approve")) {
                beginTransitionByName("Approved");
            }
        } else {
            // Outside approval mode the popup lists the same entries as the toolbar submenu,
            // anchored on the main button.
            PopupMenu pm = new PopupMenu(getContext(), fabButton);
            addTransitionsToMenu(pm.getMenu());
            pm.show();
        }
    }

    /**
     * Current transitions go first, and when allTransitions holds more, the rest go into a More
     * submenu. Example: five transitions with three current give three top entries and two under
     * More.
     */
    private void addTransitionsToMenu(Menu menu) {
        for (final Transition curTrans : transitions) {
            addTransitionToMenu(curTrans, menu);
        }

        if (allTransitions.size() > transitions.size()) {
            Menu moreMenu = menu.addSubMenu(R.string.more);
            for (final Transition curTrans : allTransitions) {
                // contains uses equals, which Transition does not override, so membership is by
                // object identity within the lists taken from the same parser.
                if (!transitions.contains(curTrans)) {
                    addTransitionToMenu(curTrans, moreMenu);
                }
            }
        }
    }

    private void addTransitionToMenu(final Transition transition, final Menu menu) {
        MenuItem mi = menu.add((transition.getName()));
        // A transition hidden on mobile still appears, disabled, with the disabled_on_mobile text
        // formatted around its name, so the user can see that it exists.
        if (transition.getShowOption() == FormItem.ShowOption.HIDE) {
            mi.setEnabled(false);
            String format = getResources().getString(R.string.disabled_on_mobile);
            mi.setTitle(String.format(format, transition.getName()));
        } else {
            mi.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            transition.begin(StateFormFragment.this);
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Both ids are fixed at 0 for this form.
     */
    @Override
    public int getLockId() {
        return 0;
    }

    @Override
    public int getTransId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanner();
    }

    /**
     * Both start and stop do nothing without a context.
     */
    private void startScanner() {
        if (getContext() != null) {
            if (scanReceiver == null) {
                scanReceiver = new ScanReceiver(this);
            }
            scanReceiver.start(getContext());
        }
    }

    private void stopScanner() {
        if (getContext() != null && scanReceiver != null) {
                scanReceiver.stop(getContext());
        }
    }

}
