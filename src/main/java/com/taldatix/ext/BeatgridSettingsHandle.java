/*
 * Wraps a native settings reference and releases it through Beatgrid when the object is finalized.
 */
package com.taldatix.ext;

public class BeatgridSettingsHandle extends BeatgridNativeHandle {
	public BeatgridSettingsHandle(long _reference) {
		super(_reference);
	}

	@Override
	protected void finalize() throws Throwable {
		Beatgrid.bm_free_settings_handle(this);
	}
}
