/*
 * After its own statements, fills form fields with text built from other fields. init loads a
 * script asset named after the project, or a template script if that is missing, and turns each
 * CopyValuesToField call in it into a copy object with a target and source items.
 * executeStatements runs those objects. init also sets REQUEST_FORM, when present, to a state name
 * derived from the project.
 */
package com.fenmemex.mobilecore.form.logic;

import android.util.Log;
import android.widget.Toast;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.logic.events.LogicEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetDescriptionAction extends LogicalAction {

	ArrayList<CopyValuesToFieldAction> list = new ArrayList<CopyValuesToFieldAction>();
	Field title;
	Field description;

	String projectName;

	public SetDescriptionAction(String name, LogicEvent[] events,
			Statement[] statements, String projectName) {
		super(name, events, statements);
		this.projectName = projectName;
	}

	@Override
	public void init(FormFragment view) {
		super.init(view);

		title = (Field) view.findFormItem("TITLE");
		description = (Field) view.findFormItem("DESCRIPTION");

		// Slashes become spaces, so project "A/B" loads "js/A B.js".
		String jFileName = "js/" + projectName.replace("/", " ") + ".js";

		try {
			list = parseJS(view, openJSFile(jFileName));
		} catch (IOException e) {
			Log.d("SetDescriptionAction", projectName + ".js not found!");
			try {
				jFileName = "js/Submit Template.js";
				list = parseJS(view, openJSFile(jFileName));
			} catch (IOException e1) {
				Log.d("SetDescriptionAction", jFileName + " not found!", e);
			}
		}
		
		// Example: "IT/New VM Image Request" becomes "IT New VM Image State" and then "IT VM Image
		// State"; a name without Request just gets " State" appended.
		Field requestForm = (Field) view.findFormItem("REQUEST_FORM");
		if (requestForm != null) {
			String state = projectName.replace("/", " ");
			if (projectName.contains("Request")) {
				state = state.replace("Request", "State");
			} else {
				state = state + " State";
			}
			if (state.contains("New VM Image")) {
				state = state.replace("New ", "");
			}
			requestForm.setValue(new FieldValue(state));
		}
	}

	private String openJSFile(String jFileName) throws IOException {
		InputStream is = RunningApp.getContext().getAssets().open(jFileName);
		// The \A delimiter matches only at the start of input, so next returns the whole asset as
		// one string; an empty asset gives "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		try {
			return s.hasNext() ? s.next() : "";
		} finally {
			s.close();
		}
	}

	@Override
	public void executeStatements() {
		super.executeStatements();
		for (CopyValuesToFieldAction action : list) {
			action.execute();
		}
		// With no parsed copy actions, a toast reports it, but only when the navigation helper
		// exists and reports debug mode.
		if (list.size()==0 && RunningApp.getNavigationHelper()!=null && RunningApp.getNavigationHelper().isDebug()){
			Toast.makeText(RunningApp.getContext(), "SetDescriptionAction not defined for this form", Toast.LENGTH_LONG).show();
		}
	}

	private ArrayList<CopyValuesToFieldAction> parseJS(FormFragment view,
			String source) {
		ArrayList<CopyValuesToFieldAction> list = new ArrayList<CopyValuesToFieldAction>();

		int start = 0, end = 0;
		// Each match takes the text between "CopyValuesToField(", which is 18 characters (hence
		// the offset), and the next ");". A call without a closing ");" ends parsing, and a call
		// whose arguments are not valid JSON is skipped.
		while ((start = source.indexOf("CopyValuesToField(", end)) != -1) {
			end = source.indexOf(");", start);
			if (end == -1) {
				break;
			}
			String action = source.substring(start + 18, end);
			try {
				list.add(new CopyValuesToFieldAction(view, action));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	private class CopyValuesToFieldAction {

		Field target;
		String[] titles;
		FormItem[] formItems;
		String[] fieldsInitialValue;
		private String prefix;
		private String suffix;
		private boolean append;

		CopyValuesToFieldAction(FormFragment view, String descriptionAction)
				throws JSONException {
			// The arguments are wrapped in brackets and parsed as one JSON array. Index 0 lists
			// objects with display and field keys, 1 names the target, 2 and 3 are prefix and
			// suffix, and 4 is the append flag.
			JSONArray array = new JSONArray("[" + descriptionAction + "]");
			JSONArray valuesToCopy = array.getJSONArray(0);
			String targetName = array.getString(1);
			prefix = replaceEndLineSymbols(array.optString(2, null));
			// optString without a default yields an empty string when the value is missing, so
			// suffix is never null, while a missing prefix stays null and adds no prefix line.
			suffix = replaceEndLineSymbols(array.optString(3));
			append = array.optBoolean(4);

			target = (Field) view.findFormItem(targetName);

			int length = valuesToCopy.length();
			titles = new String[length];
			formItems = new FormItem[length];
			fieldsInitialValue = new String[length];

			for (int i = 0; i < length; i++) {
				JSONObject item = valuesToCopy.getJSONObject(i);
				titles[i] = item.getString("display") + ": ";
				// An empty display name gives no label rather than a bare ": ".
				if (": ".equals(titles[i])) {
					titles[i] = "";
				}
				String fieldName = item.getString("field");
				if (fieldName.equals("Title")) {
					fieldName = "TITLE";
				}
				formItems[i] = view.findFormItem(fieldName);
				// A name not found is retried by display text with underscores as spaces, e.g.
				// "Due_Date" as "Due Date".
				if (formItems[i] == null) {
					formItems[i] = view.findFormItemByDisplay(fieldName.replace('_', ' '));
				}

			}
		}


		private String replaceEndLineSymbols(String s) {
			return s != null ? s.replace('\n', '\r') : s;
		}

		public void execute() {

			// The text is the prefix plus "\r", then the collected lines, then the suffix; with
			// append set, the target's current text goes in front.
			String text = (prefix != null ? prefix + "\r" : "") + collectValues();
			if (suffix != null) {
				text += suffix;
			}
			if (target != null) {
				if (append && target.getValue() != null) {
					text = target.getValue().toString() + text;
				}
				target.setValue(new FieldValue(text));
			}

		}

		private String collectValues() {

			String result = "";
			for (int i = 0; i < titles.length; i++) {
				String text = "";
				if (formItems[i] != null) {
					if (formItems[i] instanceof Field) {
						text = ((Field) formItems[i]).getValue().toString();
					}
					if (formItems[i] instanceof Control) {
						text = ((Control) formItems[i]).getValue();
					}
				}
				// Missing items and empty values print as "(None)", and line breaks inside a value
				// become ", ". For example, "a\nb" under "Name: " gives "Name: a, b\r".
				if (text == null || "".equals(text)){
					text = "(None)";
				}
				result += titles[i]
						+ text.replaceAll("\r\n|\n|\r", ", ")
						+ "\r";
			}
			return result;
		}
	}
}
