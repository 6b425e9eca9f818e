package com.fenmemex.mobilecore.form.usercard;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Serves both as a text span and as a plain view click listener, so one class handles links inside
 * text and clicks on whole views.
 */
public class ClickableUserSpan extends ClickableSpan implements View.OnClickListener {

  private int userId;

  /**
   * Sets a new ClickableUserSpan as OnClickListener for the given view.
   * A click on the view opens the user profile dialog for the given user.
   *
   * @param textView
   * @param userId
   */
  public static void attachToView(View textView, int userId) {
    textView.setOnClickListener(new ClickableUserSpan(userId));
  }

  public ClickableUserSpan(int userId) {
    this.userId = userId;
  }

  @Override
  public void onClick(View view) {
    // Ids of zero or below open nothing.
    if (userId <= 0) { return; }
    UserProfileBottomDialog userProfileBottomDialog = UserProfileBottomDialog.newInstance(userId);
    userProfileBottomDialog.show(view);
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(true);
  }
}
