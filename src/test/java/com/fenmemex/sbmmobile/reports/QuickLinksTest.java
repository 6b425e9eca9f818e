package com.fenmemex.sbmmobile.reports;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Quick links: add a URL link through the dialog, and a swipe delete that is undone. */
@RunWith(RobolectricTestRunner.class)
public class QuickLinksTest {

    private AppScreens s;

    @Before
    public void logIn() {
        s = new AppScreens();
        s.open(R.string.quick_links);
    }

    @After
    public void stop() {
        s.server.stop();
    }

    private AlertDialog openAddDialog() {
        s.main().findViewById(R.id.fab_button).performClick();
        AppDriver.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addedUrlLinkIsStoredAndListed() {
        AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Team wiki");
        ((EditText) dialog.findViewById(R.id.editor)).setText("http://wiki.example/team?a=1&b=2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.server.requests().toString(), s.server.requests().stream().anyMatch(r -> r.contains("createfolderitem")));
        assertTrue(s.screen(), s.screen().contains("\"Team wiki\""));
    }

    @Test
    public void addDialogKeepsOkDisabledWhileAFieldIsEmpty() {
        AlertDialog dialog = openAddDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.editor)).setText("http://wiki.example/");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.title)).setText("Wiki");
        assertTrue(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.editor)).setText("");
        assertFalse(ok.isEnabled());
    }

    @Test
    public void swipedLinkGoesAndComesBackOnUndo() throws Exception {
        RecyclerView list = s.main().findViewById(R.id.recyclerView);
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppScreens.has(list.getChildAt(i), "Intranet")) row = list.getChildAt(i);
        }
        callback.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        s.app.settleNetwork(3000);
        assertFalse(s.screen(), s.screen().contains("\"Intranet\""));
        int mark = s.mark();
        s.main().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.screen(), s.screen().contains("\"Intranet\""));
        assertFalse(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("deletefolderitem")));
    }
}
