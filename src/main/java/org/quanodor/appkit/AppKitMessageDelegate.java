package org.quanodor.appkit;

/**
 * To receive delegate of {@link AppKitMessage}.
 */
public interface AppKitMessageDelegate {

    /**
     * Delegate without callbacks.
     */
    interface NoOp extends AppKitMessageDelegate {
    }

}
