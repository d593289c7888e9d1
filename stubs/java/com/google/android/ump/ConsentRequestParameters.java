// Stand-in for Google's User Messaging Platform (not served here): the parameters of a consent
// update. The stand-in asks no server, so they carry nothing.
package com.google.android.ump;

public class ConsentRequestParameters {
  private ConsentRequestParameters() {}

  public static class Builder {
    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
