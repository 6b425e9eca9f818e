/*
 * Base for controls that react to clicks: onClick throttles taps, then runs the optional Behaviour
 * with the view's context, and then the onClick action series.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.fenmemex.mobilecore.form.logic.ActionSeries;

public abstract class ClickableControl extends Control implements View.OnClickListener{

    //
    // Configuration parameters
    //
    public static int clickTimeout = 500;

    //
    // Inner state
    //
    private long lastClickTime = 0;

    //
    // Entities
    //
    Behaviour behaviour;
	public ActionSeries onClickActionSeries=new ActionSeries();
	
    public ClickableControl(String name, String type) {
        super(name, type);
    }

    public void setBehaviour(Behaviour behaviour) {
        this.behaviour = behaviour;
    }

    public void performBehaviour(Context context) {
        if(behaviour != null)
            behaviour.performAction(context);
    }

    @Override
    public void onClick(View v) {
        // Taps that come sooner than clickTimeout milliseconds after the last accepted tap are
        // dropped; with 500, a second tap 300 ms later returns early and lastClickTime stays
        // unchanged.
        long now = SystemClock.elapsedRealtime();
        long elapsedTime = now - lastClickTime;
        if (elapsedTime < clickTimeout) {
            return;
        }
        performBehaviour(v.getContext());
        onClickActionSeries.perform();
        lastClickTime = now;
    }

}
