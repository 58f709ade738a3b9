/*
 * Declares four fixed intent-source kinds; NONE stands for no source.
 */
package com.solverix.google.zxing;

enum IntentSource {
	  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE 
}
