/*
 * Checks three rules of the runtime statistics filter. Through the UI, a range too long for hourly
 * totals is refused with a toast and a new picker, while an accepted range is sent with an end one
 * midnight past its last day. Without any screen, ReportGraphAPI's header for a solution-scoped
 * report type keeps the report and namespace filters disabled until a solution is set. With auto
 * reload switched off, a product picked in the sheet reaches the header request but not the
 * table's data request when it refreshes.
 */
package com.fenmemex.mobilecore.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.admin.data.DataPair;
import com.fenmemex.mobilecore.admin.data.FilterData;
import com.fenmemex.mobilecore.admin.data.ReportGraphAPI;
import com.fenmemex.mobilecore.admin.data.ReportType;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

/** Rules of the statistics filter, after login: a date range too long for the grouping, filters that wait for their scope. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {

    @Rule public AdminScreens s = new AdminScreens();

    /**
     * Midnight UTC of the day in epoch milliseconds, the form the picker's selections take; for
     * example, 1970-01-02 gives 86,400,000.
     */
    private static long utcDay(LocalDate day) {
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    @Test
    public void aDateRangeLongerThanTheGroupingAllowsIsRefused() {
        Fragment screen = s.openFromDrawer(R.string.runtime_statistics);
        RuntimeStatisticsChartFragment apps = s.page(screen, 0);
        apps.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(apps.getParentFragmentManager(), StatisticsFilterFragment.class).getDialog().getWindow().getDecorView();
        s.pickFromPopup(sheet.findViewById(R.id.show_by_chip), "hourly");
        // Any app data request with tsType=hour shows that the hourly grouping was applied before
        // the range is picked.
        assertFalse(s.requests("/commonsvc/statistics/app/alldata?").stream().noneMatch(r -> r.contains("tsType=hour")));

        // First day of the month that holds the day four days before today in UTC. On 3 March that
        // day is 27 February, so first is 1 February.
        LocalDate first = LocalDate.now(ZoneOffset.UTC).minusDays(4).withDayOfMonth(1);
        sheet.findViewById(R.id.date_range_chip).performClick();
        s.settle();
        MaterialDatePicker<?> picker = AdminScreens.dialog(apps.getParentFragmentManager(), MaterialDatePicker.class);
        // hourly totals take a week at most (the last day no later than a week after the first): nine days are refused,
        // and the picker opens again
        s.pickDateRange(picker, utcDay(first), utcDay(first.plusDays(8)));
        assertEquals(s.main.getString(R.string.date_range_is_invalid), ShadowToast.getTextOfLatestToast());
        // Nothing was requested with the refused range's start date.
        assertTrue(s.requests("startDate=" + utcDay(first) + "&").isEmpty());
        MaterialDatePicker<?> again = AdminScreens.dialog(apps.getParentFragmentManager(), MaterialDatePicker.class);
        assertNotNull(again);
        // The reopened picker is a new dialog instance, not the refused one.
        assertTrue(again != picker);

        // eight days are taken, and the chart is asked for them (the end is the midnight after the last day)
        s.pickDateRange(again, utcDay(first), utcDay(first.plusDays(7)));
        // With first at midnight of day 1, the end is midnight of day 9, which is utcDay(first) +
        // 8 × 86,400,000.
        assertFalse(s.requests("startDate=" + utcDay(first) + "&endDate=" + utcDay(first.plusDays(8)) + "&").isEmpty());
    }

    @Test
    public void reportFiltersWaitForTheApplicationTheyAreScopedTo() {
        // The API object is used on its own, with no screen. The loop selects the solution-scoped
        // type from those its params list, and the default type stays if that id is absent.
        ReportGraphAPI api = new ReportGraphAPI();
        for (ReportType t : api.getParams().getReportTypes()) {
            if (t.getId().equals("TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS")) api.setReportType(t);
        }

        // With no filters, solutionId and product are enabled, while reportId and namespaceId wait
        // for a solution.
        Map<String, Boolean> disabled = disabled(api.loadHeader(api.getParams(), new FilterData()));
        assertEquals(Boolean.FALSE, disabled.get("solutionId"));
        assertEquals(Boolean.TRUE, disabled.get("reportId"));
        assertEquals(Boolean.TRUE, disabled.get("namespaceId"));
        assertEquals(Boolean.FALSE, disabled.get("product"));

        FilterData filters = api.loadHeader(api.getParams(), new FilterData());
        filters.addFilter("solutionId", new DataPair("Changes", "502"));
        disabled = disabled(api.loadHeader(api.getParams(), filters));
        // Reloading the header with a solution sends it as the last query parameter and enables
        // the two waiting filters.
        assertTrue(s.requests("/commonsvc/statistics/report/header?").stream().anyMatch(r -> r.endsWith("&solutionId=502")));
        assertEquals(Boolean.FALSE, disabled.get("reportId"));
        assertEquals(Boolean.FALSE, disabled.get("namespaceId"));
    }

    @Test
    public void withAutoReloadOffAPickedFilterStaysOffTheTableUntilApplied() {
        Fragment screen = s.openFromDrawer(R.string.runtime_statistics);
        s.tab(screen, R.id.nav_rep_table);
        ReportsTableFragment table = s.page(screen, 3);
        table.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(table.getParentFragmentManager(), StatisticsFilterFragment.class).getDialog().getWindow().getDecorView();
        // This click switches auto reload off, so later picks stay in the sheet until they are
        // applied.
        sheet.findViewById(R.id.auto_reload_switch).performClick();
        s.settle();
        View product = sheet.findViewById(R.id.product_chip);
        // The first product offered is picked; which product it is does not matter to the rule.
        s.pickFromPopup(product, s.popupEntries(product).get(0));
        s.settle();
        assertTrue("the pick is shown", s.requests("/header?").stream().anyMatch(r -> r.contains("product=")));

        ((BaseStatisticsViewModel) table.getRtViewModel()).refresh(); // what a swipe on the table does
        s.settle();
        // No data request carries a product, whether it was sent before the pick or on the
        // refresh.
        assertTrue(s.requests("/alldata?").stream().noneMatch(r -> r.contains("product=")));
    }

    private static Map<String, Boolean> disabled(FilterData data) {
        Map<String, Boolean> out = new HashMap<>();
        // Maps each filter's name value to its disabled flag. A repeated name keeps the flag of
        // the last filter with that name.
        for (FilterData.Filter f : data.getFilters()) out.put(f.getName().getValue(), f.getDisabled());
        return out;
    }

}
