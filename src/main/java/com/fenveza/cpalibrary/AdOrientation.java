/*
 * Maps an ad's orientation string to a constant, matching without regard to case.
 */
package com.fenveza.cpalibrary;

public enum AdOrientation {
	PORTRAIT("portrait"), LANDSCAPE("landscape"), BOTH("both");

	private String value;

	private AdOrientation(String value) {
		this.value = value;
	}

	static AdOrientation fromString(String str) {
		for (AdOrientation orientation : AdOrientation.values()) {
			if (orientation.value.equalsIgnoreCase(str)) {
				return orientation;
			}
		}
		// Null, empty or unmatched text falls back here; for example "Landscape" gives LANDSCAPE,
		// but "tilt" gives PORTRAIT.
		return PORTRAIT;
	}
}
