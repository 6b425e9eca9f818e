/*
 * Adds a search entry to a TextView's text-selection action mode. Choosing it opens the app's
 * search fragment with the selected text as its query. The fragment replaces the main content and
 * goes on the back stack, using the enclosing form's fragment manager or, failing that, the
 * activity's.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.controls.FormBehaviour;

public class TextSelectionCallback implements ActionMode.Callback {

    private TextView editText;
    private MenuItem searchMenuItem;

    public TextSelectionCallback(TextView textView) {
        this.editText = textView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Takes the first item id from 0 upward that is not already in the menu, so the entry does
        // not clash with existing items; 9 is its order.
        if (menu != null) {
            int i = 0;

            while (menu.findItem(i) != null) {
                i++;
            }

            searchMenuItem = menu.add(0, i, 9, R.string.context_search);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false leaves the menu unchanged after it is created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The entry is recognized by its title, not by its id.
        if (item.getTitle().equals(searchMenuItem.getTitle())) {
            int selectionStart= editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();
            // The selection start can lie after the end when selecting backwards, so min and max
            // put them in order.
            CharSequence selection = editText.getText().subSequence(
                    Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
            performTransition(selection);
            return true;
        }
        return false;
    }

    protected void performTransition(CharSequence searchQuery) {
        Fragment searchFragment = RunningApp.getNavigationHelper().getSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", searchQuery.toString());
        searchFragment.setArguments(args);
        searchFragment.setRetainInstance(true);
        // Without a fragment manager the arguments are set but nothing is shown.
        FragmentManager supportFragmentManager = getFragmentManager();
        if (supportFragmentManager != null) {
            supportFragmentManager
                    .beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_fragment, searchFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Prefers the fragment manager of the form that holds this view; otherwise uses the activity's
     * support manager if the context resolves to an AppCompatActivity, and null if it does not.
     */
    private FragmentManager getFragmentManager() {
        FormFragment form = FormBehaviour.findForm(editText.getContext());
        if (form != null) {
            return form.getFragmentManager();
        } else {
            Context context = FormBehaviour.getActivityContext(editText.getContext());
            return (context instanceof AppCompatActivity) ?
                    ((AppCompatActivity) context).getSupportFragmentManager() :
                    null;
        }
    }


    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
