/*
 * Polls the timeline by sending a TimelineMessage when the service starts and on each timeout,
 * unless the configuration reports sleep time. It then reschedules itself after the configured
 * timeline timeout. A timeout of zero or less stops polling until the next onService.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.TimelineMessage;

import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@TimeoutRegistration
public final class TimelinePollPlugin implements Plugin, ServiceListener, TimeoutListener {

    private PluginContext context;

    /**
     * The next timeout is scheduled even during sleep time, so polling resumes once sleep time
     * ends; a timeout of 600000 gives one check every ten minutes.
     */
    private void requestTimeline() {
        Configuration configuration = Configuration.of(context.getConfiguration());

        if (!configuration.isSleepTime(System.currentTimeMillis())) {
            // Request timeline.
            context.send(new TimelineMessage());
        }

        int timelineTimeout = configuration.getTimelineTimeout();

        if (timelineTimeout > 0) {
            // Schedule next timeline timeout.
            context.setTimeout(System.currentTimeMillis() + timelineTimeout);
        }
    }

    @Override
    public String[] getRequirements() {
        // Polling needs an authenticated user and user configuration.
        return new String[] {"authenticated", "user-configuration"};
    }

    @Override
    public void onService() {
        requestTimeline();
    }

    @Override
    public void onTimeout() {
        requestTimeline();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
