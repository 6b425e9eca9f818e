/*
 * A field value whose text holds {name} placeholders filled from form items. init extracts the
 * placeholder names and resolves each one by item name, then by display text. Names ending in [ID]
 * or [IDs] resolve to a wrapper that yields ids instead of text. substitute and evaluate read the
 * resolved items, so init or setItems must run first.
 */
package com.fenmemex.mobilecore.form.logic;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubstitutableValue extends FieldValue{

  private FormItem[] formItems;
  private String[] itemNames;
  
  public SubstitutableValue(String name) {
    super(name);
  }

  @Override
  public void init(FormFragment view){
    itemNames = extractItemNames();
    formItems = new FormItem[itemNames.length];
    for (int i = 0; i < itemNames.length; i++) {
      String itemName = itemNames[i];
      if (substituteIds(itemName)){
        // "Owner[ID]" is looked up as "Owner", but the unstripped name is still used to find the
        // placeholder in the text.
        itemName = itemName.replace("[ID]", "").replace("[IDs]", "");
      }
      this.formItems[i] = view.findFormItem(itemName);
      if (this.formItems[i] == null) {
        this.formItems[i] = view.findFormItemByDisplay(itemName.replace('_', ' '));
      }
      if (formItems[i] != null && substituteIds(itemNames[i])){
        if (formItems[i] instanceof Field){
          formItems[i] = new FieldIdWrapper((Field)formItems[i]);
        } else {
          // An id placeholder on an item that is not a field stays null, so substitute leaves that
          // placeholder text as written.
          formItems[i] = null;
        }

      }
    }
  }

  protected boolean substituteIds(String itemName) {
    return itemName.endsWith("[ID]") || itemName.endsWith("[IDs]");
  }
  
  public String[] extractItemNames(){
    // The match is non-greedy, so "{A} to {B}" yields A and B with the braces removed.
    Pattern p = Pattern.compile("\\{.*?\\}"); 
    Matcher m = p.matcher(name);
    ArrayList<String> list = new ArrayList<String>();
    while (m.find()) {
      list.add(m.group(0).replace("}","").replace("{",""));
    }
    return list.toArray(new String[list.size()]);
  }
  
  public String substitute(){
    String strResult = this.name;
    for (int i = 0; i < itemNames.length; i++) {
      if (this.formItems[i] != null){
        String value = getVal(this.formItems[i]);
        strResult = strResult.replace("{" + itemNames[i] + "}", value);
      }
    }
    return strResult;
  }

  protected String getVal(FormItem form) {
    String value = "";
    if (form != null) {
      if (form instanceof Field){
        value = ((Field)form).getValue().toString();
      }
      if (form instanceof Control){
        value = ((Control)form).getValue();
      }
    }
    return value;
  }
  
  public void setItems(String[] itemNames, FormItem[] formItems) {
    this.itemNames = itemNames;
    this.formItems = formItems;
  }

  @Override
  public FieldValue evaluate() {
    // A name that is exactly one placeholder for a field returns that field's own value object,
    // keeping its type. Anything else gets a new plain value of the substituted text. "{A}{B}"
    // starts and ends with braces but has two items, so it is not bare.
    if (isBareFieldSubstitution()) {
      Field field = (Field) formItems[0];
      return field.getValue();
    }
    return new FieldValue(substitute());
  }

  private boolean isBareFieldSubstitution() {
    return formItems.length == 1 && formItems[0] instanceof Field
      && name.startsWith("{") && name.endsWith("}");
  }

  public static String extractLastDigits(String str) {
    // Matches digits at the end of the input: "ABC-123" gives "123" and "12a" gives "".
    Pattern pattern = Pattern.compile("\\d+\\Z");

    Matcher matcher = pattern.matcher(str);

    if (matcher.find()) {
      return matcher.group(0);
    } else {
      return "";
    }
  }

  private class FieldIdWrapper extends Field {

    Field field;

    public FieldIdWrapper(Field field) {
      super(field.getName(), field.getFieldId(), field.getDisplay(), field.getType());
      this.field = field;
    }

    @Override
    public FieldValue getValue() {
      FieldValue value = field.getValue();

      // A single selection gives its id, a non-empty multiple selection its id string, and an
      // ISSUEID field its trailing digits; anything else gives "0".
      String strInt = "0";
      if (value instanceof SingleSelectionFieldValue) {
        strInt = "" + ((SingleSelectionFieldValue)value).getId();
      } else if (value instanceof MultiSelectionFieldValue) {
        if (!value.isEmpty()) {
          strInt = ((MultiSelectionFieldValue)value).getIdString();
        }
      } else if ("ISSUEID".equals(field.getName())) {
        strInt = extractLastDigits(value.toString());
      }

      return new FieldValue(strInt);
    }
  }
}
