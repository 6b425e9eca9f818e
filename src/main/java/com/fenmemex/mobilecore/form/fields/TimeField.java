/*
 * Date-time field whose picking step opens the time picker from the base class.
 */
package com.fenmemex.mobilecore.form.fields;

public class TimeField extends BaseDateTimeField
	{

		public TimeField(String name, int positionInList, String displayName, String type)
		{
			super(name, positionInList, displayName, type);
		}

		@Override
		public void startPicking()
		{
			showTimePicker();
		}
	}
