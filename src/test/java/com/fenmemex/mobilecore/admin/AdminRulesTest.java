/*
 * Each test drives one admin data class directly: the range checks in DateUtilsKt, FilterData,
 * SortData, RemoteDataSource and AnalyticsWidget. day() builds dates as UTC midnights, and valid()
 * turns an inclusive pair of days into the end-exclusive millisecond range the checks take. Rows
 * is a fake paged API that records each request as "start+size", so the paging test can assert
 * which requests were made as well as what came back.
 */
package com.fenmemex.mobilecore.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.paging.PositionalDataSource;

import com.fenmemex.mobilecore.admin.data.AnalyticsWidget;
import com.fenmemex.mobilecore.admin.data.DataPair;
import com.fenmemex.mobilecore.admin.data.FilterData;
import com.fenmemex.mobilecore.admin.data.RemoteDataSource;
import com.fenmemex.mobilecore.admin.data.SortData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kotlin.Pair;

/** The rules the admin screens rest on: date ranges, filters, sorting, paging and the widget history. */
@RunWith(RobolectricTestRunner.class)
public class AdminRulesTest {

    /**
     * For example, "1970-01-02" gives 86_400_000, one day after the epoch.
     */
    private static long day(String isoDate) {
        return LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** A range as the API takes it: from the first day's midnight to the midnight after the last day. */
    private static boolean valid(String first, String last, String totalBy) {
        // Adding one day makes the end exclusive, so "2026-03-02" to "2026-03-09" spans eight
        // whole days.
        return DateUtilsKt.isDateRangeValid(new Pair<>(day(first), day(last) + 86_400_000L), totalBy);
    }

    @Test
    public void eachGroupingTakesADateRangeUpToItsLimit() {
        // Hour grouping: eight days pass and nine do not.
        assertTrue(valid("2026-03-02", "2026-03-09", "hour"));
        assertFalse(valid("2026-03-02", "2026-03-10", "hour"));
        // Day grouping: 29 days (January 31 to February 28) pass, and 33 days (January 15 to
        // February 16) do not.
        assertTrue(valid("2026-01-31", "2026-02-28", "day"));
        assertFalse(valid("2026-01-15", "2026-02-16", "day"));
        // Week grouping: 366 days pass and 367 do not.
        assertTrue(valid("2025-03-01", "2026-03-01", "week"));
        assertFalse(valid("2025-03-01", "2026-03-02", "week"));
        // Month grouping: ten years, or 3653 days with the two leap days in between, pass; 3654
        // days do not.
        assertTrue(valid("2016-03-01", "2026-03-01", "month"));
        assertFalse(valid("2016-03-01", "2026-03-02", "month"));
        assertTrue("no grouping: any range", valid("1990-01-01", "2026-03-02", null));
    }

    @Test
    public void theDefaultRangeIsTheWeekBeforeTheNextGmtMidnight() {
        // The instant is 15:30 on December 17 in this zone, yet the range still ends at the next
        // UTC midnight (December 18) and starts eight days before it, so the calendar's own zone
        // does not move it.
        Calendar evening = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        evening.setTimeInMillis(ZonedDateTime.parse("2026-12-17T23:30:00Z").toInstant().toEpochMilli());
        Pair<Long, Long> range = DateUtilsKt.last7days(evening);
        assertEquals(day("2026-12-10"), (long) range.getFirst());
        assertEquals(day("2026-12-18"), (long) range.getSecond());
    }

    private static FilterData analyticsFilters() {
        List<FilterData.Filter> filters = new ArrayList<>();
        // The order matters because a choice clears only the filters listed after it. Each filter
        // offers "A b" and "c".
        for (String name : Arrays.asList("host", "component", "group", "propName")) {
            filters.add(new FilterData.Filter(new DataPair(name, name), Arrays.asList(new DataPair("A b", "A b"), new DataPair("c", "c")), null, false));
        }
        return new FilterData(filters, true);
    }

    @Test
    public void choosingAFilterClearsTheFiltersBelowItAndOnlyChosenOnesGoInTheUrl() {
        FilterData data = analyticsFilters();
        data.addFilter("host", new DataPair("c", "c"));
        data.addFilter("group", new DataPair("c", "c"));
        data.addFilter("propName", new DataPair("A b", "A b"));
        // Only chosen filters appear, in list order, with the space encoded as %20 and the
        // caller's separator first.
        assertEquals("?host=c&group=c&propName=A%20b", data.urlParams("?"));

        // Choosing group again clears propName below it but keeps host above it.
        data.addFilter("group", new DataPair("A b", "A b"));
        assertEquals("&host=c&group=A%20b", data.urlParams("&"));
        data.addFilter("propName", new DataPair("c", "c"));
        // propName is set again, and then choosing component clears both group and propName.
        data.addFilter("component", new DataPair("c", "c"));
        assertEquals("&host=c&component=c", data.urlParams("&"));

        // choices of the next header answer keep a selection that is still offered and drop one that is not
        List<FilterData.Filter> next = new ArrayList<>();
        next.add(new FilterData.Filter(new DataPair("host", "host"), Arrays.asList(new DataPair("c", "c")), null, false));
        next.add(new FilterData.Filter(new DataPair("component", "component"), Arrays.asList(new DataPair("d", "d")), null, false));
        // host keeps "c" because the new choices still offer it. component drops "c" because only
        // "d" is offered, and filters missing from the new list are gone.
        assertEquals("&host=c", data.update(next).urlParams("&"));
    }

    @Test
    public void sortingByTheSameFieldAgainTurnsTheDirection() {
        DataPair host = new DataPair("Host", "host");
        DataPair name = new DataPair("Property", "name");
        SortData sort = new SortData(Arrays.asList(host, name), host, SortData.Direction.DESCEND);
        sort.selectSortField(name);
        assertEquals("name", sort.getSelectedField().getValue());
        assertEquals("descend", sort.direction());
        // A new pair with the same text and value counts as the selected field, so the direction
        // flips. Switching to a different field left the direction unchanged.
        sort.selectSortField(new DataPair("Property", "name"));
        assertEquals("ascend", sort.direction());
        sort.toggleDirection();
        assertEquals("descend", sort.direction());
    }

    /** A list of `total` numbered rows, served a page at a time, recording what was asked for. */
    private static class Rows implements RemoteDataSource.PositionalApi<Integer> {
        final int total;
        final List<String> asked = new ArrayList<>();

        Rows(int total) {
            this.total = total;
        }

        @NonNull
        @Override
        public kotlin.Pair<List<Integer>, Integer> load(int startIndex, int fetchSize) {
            asked.add(startIndex + "+" + fetchSize);
            List<Integer> page = new ArrayList<>();
            // Returns rows from startIndex up to, but not including, min(total, startIndex +
            // fetchSize). Past the end the page is empty, but the total is still reported.
            for (int i = startIndex; i < Math.min(total, startIndex + fetchSize); i++) page.add(i);
            return new kotlin.Pair<>(page, total);
        }
    }

    private static List<Object> loadInitial(Rows rows, int position, int size) {
        List<Object> result = new ArrayList<>();
        // Position and size are the requested start and load size, 25 is the page size, and
        // placeholders are off. Whichever onResult runs records the position and then the data.
        new RemoteDataSource<>(rows).loadInitial(new PositionalDataSource.LoadInitialParams(position, size, 25, false),
                new PositionalDataSource.LoadInitialCallback<Integer>() {
                    @Override
                    public void onResult(@NonNull List<Integer> data, int pos, int totalCount) {
                        result.add(pos);
                        result.add(data);
                    }

                    @Override
                    public void onResult(@NonNull List<Integer> data, int pos) {
                        result.add(pos);
                        result.add(data);
                    }
                });
        return result;
    }

    @Test
    public void pagingStartsOverWhenTheRequestedPageLiesPastTheEnd() {
        Rows rows = new Rows(30);
        // Asking for 30 rows from 25 with size 10 returns only the five rows that are left.
        List<Object> page = loadInitial(rows, 25, 10);
        assertEquals(25, page.get(0));
        assertEquals(Arrays.asList(25, 26, 27, 28, 29), page.get(1));

        // the list shrank (a filter, another date range) below the position the list was at
        Rows fewer = new Rows(3);
        // The first request, 25+10, returns no rows with a total of 3, so the source asks again
        // from 0.
        page = loadInitial(fewer, 25, 10);
        assertEquals(Arrays.asList("25+10", "0+10"), fewer.asked);
        assertEquals(0, page.get(0));
        assertEquals(Arrays.asList(0, 1, 2), page.get(1));

        Rows none = new Rows(0);
        page = loadInitial(none, 0, 10);
        // An empty list at position 0 is asked for only once.
        assertEquals(Arrays.asList("0+10"), none.asked);
        assertEquals(Arrays.asList(), page.get(1));
    }

    @Test
    public void aWidgetKeepsItsLastSixtyNumbersAndShowsAnyValue() {
        AnalyticsWidget widget = new AnalyticsWidget(new DataPair("CPU", "CPU"), new DataPair("h", "h"));
        // Values 0 to 60 are 61 numbers, so the oldest, 0, is dropped to keep 60.
        for (int i = 0; i < 61; i++) widget.addValue(String.valueOf(i));
        assertEquals(60, widget.getHistory().size());
        assertEquals(1f, widget.getHistory().get(0), 0f);
        assertEquals(60f, widget.getHistory().get(59), 0f);

        // A value that is not a number is shown but adds nothing to the history.
        widget.addValue("n/a");
        assertEquals("n/a", widget.getValue());
        assertEquals(60, widget.getHistory().size());
        assertEquals(60f, widget.getHistory().get(59), 0f);
    }
}
