/*
 * Keeps a list of distinct logical actions, created on the first add, and runs them in insertion
 * order. A lock flag makes a nested perform call on the same series do nothing while a run is
 * under way.
 */
package com.fenmemex.mobilecore.form.logic;

import java.util.ArrayList;

public class ActionSeries {
	protected ArrayList<LogicalAction> actions = null;
	private boolean recursionLock = false;
	
	public void add(LogicalAction action){
		if (actions==null)
			actions = new ArrayList<LogicalAction>();
		// contains compares with equals, so adding the same action twice keeps a single entry.
		if (!actions.contains(action))
			actions.add(action);
	}
	
	public void perform(){
		  if (actions != null && !recursionLock) {
              recursionLock = true;
              for (LogicalAction action : actions)
                  action.executeStatements();
              recursionLock = false;
		  }
	}

	public boolean isNotInitialised() {
		return actions == null;
	}
	
	public void clear(){
		actions = null;
	}
}
