package org.quanodor.appkit;

/**
 * AppKit synchronous message interface.
 */
public interface AppKitSynchronousMessage<T extends AppKitMessageDelegate>
        extends AppKitMessage<T> {
    /**
     * Whether the delegation is synchronous.
     *
     * @return {@code true} if the delegation is synchronous.
     */
    boolean synchronousDelegate();

}
