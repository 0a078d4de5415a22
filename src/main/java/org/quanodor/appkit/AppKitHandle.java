package org.quanodor.appkit;

import java.util.Map;

/**
 * AppKit handle to provide the runtime info.
 */
public interface AppKitHandle {

    /**
     * Runtime configuration.
     *
     * @return runtime configuration.
     */
    Map<String, String> getConfiguration();

    /**
     * Runtime environment.
     *
     * @return runtime environment.
     */
    Map<String, String> getEnvironment();

    /**
     * Returns last error.
     *
     * @return Error, null if not exists.
     */
    AppKitException getError();

    /**
     * Returns runtime state.
     *
     * @return state.
     */
    AppKitState getState();

    /**
     * Current thread and handle queue are within the same queue.
     *
     * @return {@code true} if current thread is handle queue.
     */
    boolean isCurrentThread();

    /**
     * Returns {@code true} in debug mode.
     *
     * @return validation for debug mode.
     */
    boolean isDebug();

    /**
     * Returns {@code true} in test mode.
     *
     * @return validation for test mode.
     */
    boolean isTest();

    /**
     * Send "fire and forget" message.
     *
     * @param message sending message.
     */
    void send(AppKitMessage<?> message);

    /**
     * Send message with specific delegate matched with message `T` generics.
     *
     * @param message sending message.
     * @param delegate message delegate.
     * @param <T> message delegates.
     */
    <T extends AppKitMessageDelegate> void send(AppKitMessage<T> message, T delegate);

    /**
     * Send synchronous "fire and forget" message.
     *
     * @param message sending message.
     */
    void sendSynchronous(AppKitSynchronousMessage<?> message);

    /**
     * Send synchronous message with specific delegate matched with message `T` generics.
     *
     * @param message sending message.
     * @param delegate message delegate.
     * @param <T> message delegates.
     */
    <T extends AppKitMessageDelegate> void sendSynchronous(
            AppKitSynchronousMessage<T> message, T delegate);

}
