/*
 * Attaches actions to the form's load series, as returned by getOnFormLoadActions.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnPageLoad extends ActionSeriesEvent
{
    @Override
    public ActionSeries initActionSeries(FormFragment form)
    {
        return form.getOnFormLoadActions();
    }
}
