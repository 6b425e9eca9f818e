/*
 * Starts the configured transition on the form that hosts the triggering view.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

import com.fenmemex.mobilecore.form.Transition;

public class PerformTransitionBehaviour extends FormBehaviour {

	Transition transition;
	
	public PerformTransitionBehaviour(Transition transition) {
		this.transition = transition;
	}

	// method runs when the button / element is activated
    @Override
    public void performAction(Context context) {
        // The form found from the triggering context is passed to the transition given at
        // construction.
        transition.begin(getForm(context));
    }

}
