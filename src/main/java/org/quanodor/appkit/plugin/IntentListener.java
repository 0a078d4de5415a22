package org.quanodor.appkit.plugin;

import android.content.Intent;

/**
 * Interface for plugins that listen for intents.
 */
public interface IntentListener extends Listener
{
	/**
	 * Callback for intents.
	 *
	 * @param intent The intent.
	 */
	void onIntent( Intent intent );
}
