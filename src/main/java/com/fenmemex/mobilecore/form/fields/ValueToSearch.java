/*
 * Selection value that marks free text typed as a search term rather than a chosen item. Its
 * display text carries a search-symbol prefix that the constructors strip, so a value passed
 * through toString and back keeps exactly one symbol.
 */
package com.fenmemex.mobilecore.form.fields;

import android.text.TextUtils;

import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.containers.Container;

public class ValueToSearch extends SingleSelectionFieldValue{

	public static final String SEARCH_SYMBOL = "\ud83d\udd0d ";
	
	public ValueToSearch(final String name) {
		super(-1001,cutSearchSymbol(name));
	}
	public ValueToSearch(final int id, final String name) {
		super(id,cutSearchSymbol(name));
	}
	
	/**
	 * substring(3) drops exactly SEARCH_SYMBOL, which is three chars long.
	 */
	private static String cutSearchSymbol(final String name) {
		return name.startsWith(SEARCH_SYMBOL) ? name.substring(3) : name;
	}
	
	@Override
	public boolean oneSideEquals(FieldValue item) {
		// Equality is by name only; ids are ignored.
		return item != null && item instanceof ValueToSearch && name.equals(item.name);
	}

	@Override
	public String toString() {
		return SEARCH_SYMBOL+super.toString();
	}
	
	@Override
	public boolean isEmpty(){
		return TextUtils.isEmpty(name);
	}
	
	/**
	 * Matches selection fields whose value is a search term, or is a multi-selection that contains
	 * one.
	 */
	public static Container.SearchCondition getMatcher() {
		return new Container.SearchCondition() {
			
			@Override
			public boolean match(FormItem item) {
				if(item instanceof SelectionField){
					FieldValue value = ((SelectionField)item).getValue();
					if(value instanceof ValueToSearch){
						return true;
					}
					if(value instanceof MultiSelectionFieldValue){
						for(FieldValue fv : ((MultiSelectionFieldValue)value).getSelectedValues()){
							if(fv instanceof ValueToSearch){
								return true;
							}
						}
					}
				}
				return false;
			}
		};
	}
}
