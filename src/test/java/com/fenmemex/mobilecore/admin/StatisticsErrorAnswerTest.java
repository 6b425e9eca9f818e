package com.fenmemex.mobilecore.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A statistics request that the server answers with an error: the page says there is no data and draws no chart. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsErrorAnswerTest {

    // the drawer still offers the entry (the login flags allow it), but the server refuses a user who is no administrator
    @Rule public AdminScreens s = new AdminScreens("\"remoteAdmin\": true", "\"remoteAdmin\": false");

    @Test
    public void anErrorAnswerShowsNoDataInsteadOfAChart() {
        Fragment screen = s.openFromDrawer(R.string.runtime_statistics);
        RuntimeStatisticsChartFragment apps = s.page(screen, 0);
        assertFalse(s.requests("/commonsvc/statistics/app/alldata?").isEmpty());

        assertEquals(View.VISIBLE, apps.requireView().findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, apps.requireView().findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, apps.requireView().findViewById(R.id.chart_web_view).getVisibility());
        assertNull(RuntimeStatisticsJobsTest.shownChart(apps));
    }
}
