/*
 * Decides whether a statement's actions run by folding an array of conditions with an And or Or
 * operator. init hands the form to every condition. checkConditions then combines only the
 * conditions whose item was found, and returns early once the operator says the result can no
 * longer change.
 */
package com.fenmemex.mobilecore.form.logic;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.conditions.Condition;
import com.fenmemex.mobilecore.form.logic.conditions.UnKnownCondition;

public class ConditionalStatement extends Statement {
	Condition[] conditions;
	Operator operator;
	
	public ConditionalStatement(Condition[] conditions, Operator operator) {
		super();
		this.conditions = conditions;
		this.operator = operator;
	}
	
	@Override
	public void init(FormFragment view) {
		super.init(view);
		for (Condition condition : conditions)
			condition.init(view);
	}
	
	public boolean containsOnlyUnKnownConditions(){
		for(Condition condition : conditions){
			if (!(condition instanceof UnKnownCondition))
				return false;
		}
		return true;
	}

	@Override
	public boolean checkConditions() {
		boolean result = operator.first();
		// Counts conditions whose item was not found, because a statement with no usable condition
		// must be false. For example, And over two missing conditions keeps result true, but 2 < 2
		// fails.
		int noSelection = 0;
		for (Condition condition : conditions){
			if (condition.isAvailable()){
				result = operator.append(result, condition.evaluate());
				if (operator.stop(result)){
					return result;
				}
			}
			else {
				noSelection++;
			}
		}
		// An empty conditions array also gives false, since 0 < 0 fails.
		return result && noSelection < conditions.length;
	}
	
	public static interface Operator{
		public boolean append(boolean s1, boolean s2);
		public boolean first();
		public boolean stop(boolean result);
	}
	
	public static class And implements Operator{
		@Override
		public boolean append(boolean s1, boolean s2) {
			return s1 && s2;
		}
		@Override
		public boolean first() {
			return true;
		}
		@Override
		public boolean stop(boolean result) {
			return !result;
		}
		
	}
	
	public static class Or implements Operator{
		@Override
		public boolean append(boolean s1, boolean s2) {
			return s1 || s2;
		}
		@Override
		public boolean first() {
			return false;
		}
		@Override
		public boolean stop(boolean result) {
			return result;
		}
		
	}
}
