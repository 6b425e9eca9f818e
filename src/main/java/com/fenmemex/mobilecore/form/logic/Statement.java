/*
 * Base for one branch of a logical action: subclasses decide checkConditions, and setActions must
 * be called before init or executeActions, which loop over that array.
 */
package com.fenmemex.mobilecore.form.logic;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.actions.Action;

public abstract class Statement {
	private Action[] actions;
	
	public abstract boolean checkConditions();

	public void executeActions(){
		for (Action action : this.actions)
			action.execute();
	}
	
	public void init(FormFragment view) {
		for (Action action : this.actions)
			action.init(view);
	}
	
	public void setActions(Action[] actions) {
		this.actions = actions;
	}
}
