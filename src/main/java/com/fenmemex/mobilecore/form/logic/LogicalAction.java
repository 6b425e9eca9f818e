/*
 * A named rule: init links every event to this action and prepares each statement.
 * executeStatements then runs the actions of just the first statement whose check passes, like an
 * if/else-if chain.
 */
package com.fenmemex.mobilecore.form.logic;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.events.LogicEvent;

public class LogicalAction {
	public static final String TAG = "logic";

	String name;
	LogicEvent[] events;
	Statement statements[];
	
	public LogicalAction(String name, LogicEvent[] events, Statement statements[]) {
		this.name = name;
	    this.events = events;
	    this.statements = statements;
	}
	
	public String getName() {
		return name;
	}

	public void init(FormFragment view) {
	  for (LogicEvent event : events){
	    event.init(view);
	    event.assign(this);
	  }
	  int unknownConditionalStatements = 0;
	  for (Statement statement : statements){
	    if (statement instanceof ConditionalStatement && ((ConditionalStatement)statement).containsOnlyUnKnownConditions()){
	      unknownConditionalStatements++;
	    }
	    statement.init(view);
	  }
	  // Drops every statement when all of them hold only unknown conditions, or when all but one
	  // do and the statement at the index equal to that count is unconditional. For example, with
	  // three statements, two unknown and statements[2] unconditional, nothing is left to run.
	  if (unknownConditionalStatements > 0 && (unknownConditionalStatements == statements.length || (unknownConditionalStatements == statements.length - 1 && statements[unknownConditionalStatements] instanceof UnConditionalStatment))){
	    statements = new Statement[0];
	  }
	}
	
	public void executeStatements(){
		for (Statement statement : statements){
			if (statement.checkConditions()){
				statement.executeActions();
				break;
			}
		}
	}
}
