/*
 * Runs the series' actions in order. If interrupt has been called by the time an action finishes,
 * it clears the flag, stops and returns false; otherwise it returns true.
 */
package com.fenmemex.mobilecore.form.logic;

public class InterruptionActionSeries extends ActionSeries {
  
  private boolean interrupt = false;

  public void interrupt(){
    interrupt = true;
  }
  
  public boolean performInterraptable(){
    if (actions != null){
      for (LogicalAction action : actions){
        action.executeStatements();
        if (interrupt){
          interrupt = false;
          return false;
        }
      }
    }
    return true;
  }
  
}
