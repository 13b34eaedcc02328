// Stand-in for the sign-in service client (stubs/googlelogin), not the real service.
package com.google.android.googlelogin;

/**
 * Thrown when the device has no sign-in service.
 */
public class GoogleLoginServiceNotFoundException extends Exception {
}
