/*
 * A Note that holds trimmed journal text, keeps its own field id for getFieldId, hides the menu
 * button and does nothing on click.
 */
package com.fenmemex.mobilecore.form;

import android.view.View;
import android.widget.ImageView;

public class JournalNote extends Note {

	private boolean renderHtml = false;

	public JournalNote(String text){
		super(0, text.trim());
	}

	public void setRenderHtml(boolean bool){
		renderHtml = bool;
	}
	
	private int fieldId;
	
	public void setFieldId(int id){
		fieldId = id;
	}
	
	@Override
	public int getFieldId(){
		return fieldId;
	}

	@Override
	public void setUpMenuButton(ImageView button) {
		button.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// the journal note has no click action
	}

}
