/*
 * Declares five ad kinds as plain constants with no fields or behavior.
 */
package com.fenveza.cpalibrary;

public enum AdType {
	ADMOB_INTERSTITIAL, ADMOB_VIDEO_INTERSTITIAL, ADMOB_ANY, FENVEZA, ANY
}
