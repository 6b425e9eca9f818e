/*
 * Attaches actions to the form's submit series, which only a TransitionFormFragment provides.
 */
package com.fenmemex.mobilecore.form.logic.events;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnPageSubmit extends ActionSeriesEvent
{
    @Override
    protected ActionSeries initActionSeries(FormFragment form)
    {
        ActionSeries result;
        // Any other form type logs an error and yields null, so actions assigned afterwards are
        // dropped.
        if (form instanceof TransitionFormFragment)
        {
        	return ((TransitionFormFragment)form).getOnFormSubmitActions();
        }
        else
        {
            Log.e("logic", this.getClass().getName() + " event cant init");
            result = null;
        }
        return result;
    }
}
