package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.TextReadMessage;

import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@TimeoutRegistration
public final class TextPollingPlugin implements Plugin, ServiceListener, TimeoutListener {

	// PRIVATE PROPERTIES

	private PluginContext context;

	// PRIVATE METHODS

	private void pollTexts() {

		Configuration configuration = Configuration.of(context.getConfiguration());

		// During sleep time no read is sent, but the timeout is still rescheduled.
		if (!configuration.isSleepTime(System.currentTimeMillis())) {

			// Trigger reading text messages

			context.send(new TextReadMessage());
		}

		// Re-schedule timeout

		int textTimeout = configuration.getTextTimeout();

		// A text timeout of zero or less stops polling until the next onService.
		if (textTimeout > 0) {
			context.setTimeout(System.currentTimeMillis() + textTimeout);
		}
	}

	// PLUGIN

	@Override
	public String[] getRequirements() {

		return new String[] {
				"authenticated",
				"user-configuration"
		};
	}

	@Override
	public void onService() {

		// Each service start polls immediately rather than waiting for a timeout.
		pollTexts();
	}

	@Override
	public void onTimeout() {

		pollTexts();
	}

	@Override
	public void setContext(PluginContext context) {

		this.context = context;
	}
}
