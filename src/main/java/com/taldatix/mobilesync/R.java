package com.taldatix.mobilesync;

/**
 * Static resource definitions for the library.
 */
public final class R {
	private R() {
	}
}
