// Stand-in for Google's User Messaging Platform (not served here): a consent error. No consent
// step fails here, so the callbacks always receive null; it is only their parameter type.
package com.google.android.ump;

public class FormError {}
