package org.quanodor.appkit.plugin;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * Interface for plugins that listen for messages.
 */
public interface MessageListener extends Listener
{
    /**
     * Callback for messages.
     *
     * @param message The message.
     * @param delegate The message handler.
     *
     * @return true to indicate message is handled, false to indicate message is unhandled.
     *
     * @throws Exception Thrown to indicate message handling has failed.
     */
    <T extends AppKitMessageDelegate> boolean onMessage( AppKitMessage<T> message, T delegate )
        throws Exception;
}
