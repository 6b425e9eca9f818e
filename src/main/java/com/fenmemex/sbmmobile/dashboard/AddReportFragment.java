/*
 * Adds a tapped report to a dashboard stored in a static field, then closes the picker.
 * setDashboard must run before a report is tapped, because the nested list fragment reads that
 * field when the tap happens. The tap starts a background task that posts the widget through
 * DashboardCreatorFragment.addWidgetToDashboard. When the task finishes, the fragment hides the
 * keyboard and pops itself off the back stack.
 */
package com.fenmemex.sbmmobile.dashboard;

import android.widget.Toast;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.WidgetElement;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.reports.ReportCenterFragment;
import com.fenmemex.sbmmobile.reports.TabbedReportCenterFragment;

import java.util.ArrayList;

public class AddReportFragment extends TabbedReportCenterFragment {

    /**
     * Static, so every instance and its nested list share one target, and the latest setDashboard
     * call wins. The value is read only when a report is tapped.
     */
    private static DashboardElement dashboard;

    @Override
    protected ReportCenterFragment createReportCenterFragment() {
        // Supplies the list variant whose tap adds a widget instead of opening the report.
        return new AddReportListFragment();
    }

    public static void setDashboard(DashboardElement dashboard) {
        AddReportFragment.dashboard = dashboard;
    }

    @Override
    protected boolean showNavigationDrawer() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_report;
    }

    public static class AddReportListFragment extends ReportCenterFragment {
        @Override
        protected void onElementClick(final BaseElement element) {
            Toast.makeText(getActivity(), "selected", Toast.LENGTH_SHORT).show();

            new CommonListFragment.NetAT() {
                @Override
                protected ArrayList<BaseElement> doInBackground(String... params) {
                    // Each tapped element is cast to WidgetElement. The call makes a network
                    // request, which is why it runs in doInBackground; the empty list returned
                    // means there is nothing to display.
                    DashboardCreatorFragment.addWidgetToDashboard((WidgetElement) element, dashboard);
                    return new ArrayList<>();
                }

                @Override
                public void onPostErrorChecked(ArrayList<BaseElement> result) {
                    hideSoftKeyboard();
                    // Returns to the previous screen once the widget has been posted.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }.retryableExecute();
        }
    }

}
