package org.quanodor.appkit;

/**
 * Message addressed to delegates of type T. cast narrows a plain AppKitMessageDelegate to T, and
 * getDelegateClass names T. Use AppKitMessageDelegate.NoOp as T when the message needs no
 * callbacks.
 */
public interface AppKitMessage<T extends AppKitMessageDelegate> {

    /**
     * Casting objects for delegate reference.
     *
     * @param delegate message delegate.
     * @return delegate implements message delegate.
     */
    T cast(AppKitMessageDelegate delegate);

    /**
     * Message delegate class.
     *
     * @return the delegate class of the message.
     */
    Class<T> getDelegateClass();

    /**
     * Name the message.
     *
     * @return returns the name of the message.
     */
    String name();

    /**
     * The typed wrapper to return the message object with
     * type {@code T} as input message.
     *
     * @param <T> type of input message object.
     */
    interface Cast<T> {

        /**
         * The implementations as,
         * <pre>
         * {@code
         *     (message) -> (RuntimeMessage) message;
         * }
         * </pre>
         *
         * @param message input message object.
         * @return message object in the type of {@code T}.
         */
        T as(AppKitMessage<?> message);

    }

    /**
     * The boolean wrapper to indicate if the message object
     * matches a condition.
     */
    interface Condition {

        /**
         * The implementations as,
         * <pre>
         * {@code
         *     (message) -> message instanceof RuntimeMessage;
         * }
         * </pre>
         *
         * @param message input message object.
         * @return validation of the input message.
         */
        boolean is(AppKitMessage<?> message);

    }

}
