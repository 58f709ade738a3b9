/*
 * Maps an intent string to one of three network types. Null and "nopass" both give NO_PASSWORD,
 * "WPA" and "WEP" must match exactly, and anything else throws.
 */
package com.solverix.google.zxing.wifi;

enum NetworkType {
	WEP, WPA, NO_PASSWORD;

	  static NetworkType forIntentValue(String networkTypeString) {
	    if (networkTypeString == null) {
	      return NO_PASSWORD;
	    }
	    if ("WPA".equals(networkTypeString)) {
	      return WPA;
	    }
	    if ("WEP".equals(networkTypeString)) {
	      return WEP;
	    }
	    if ("nopass".equals(networkTypeString)) {
	      return NO_PASSWORD;
	    }
	    // Matching is case-sensitive, so "wpa" ends here, with the input as the exception message.
	    throw new IllegalArgumentException(networkTypeString);
	  }
}
