/*
 * Always passes its check, so its actions run whenever the statement order reaches it.
 */
package com.fenmemex.mobilecore.form.logic;

public class UnConditionalStatment extends Statement {

  @Override
  public boolean checkConditions() {
    return true;
  }

}
