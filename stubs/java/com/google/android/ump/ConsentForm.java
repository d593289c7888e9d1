// Stand-in for Google's User Messaging Platform (not served here): holds the listener told when a
// consent or privacy form is closed. No form is ever needed here, so none is shown.
package com.google.android.ump;

public class ConsentForm {
  private ConsentForm() {}

  public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }
}
