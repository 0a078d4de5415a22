package org.quanodor.appkit;

/**
 * AppKit runtime state in non-enum type.
 */
public interface AppKitState {

    /**
     * Name the state.
     *
     * @return returns the name of the state.
     */
    String name();


    /**
     * The typed wrapper to return the state object with
     * type {@code T} as input state.
     *
     * @param <T> type of input state object.
     */
    interface Cast<T> {

        /**
         * The implementations as,
         * <pre>
         * {@code
         *     (state) -> (RuntimeState) state;
         * }
         * </pre>
         *
         * @param state input state object.
         * @return state object in the type of {@code T}.
         */
        T as(AppKitState state);

    }

    /**
     * The boolean validation to indicate if the state object
     * matches a condition.
     */
    interface Condition {

        /**
         * The implementations as,
         * <pre>
         * {@code
         *     (state) -> state instanceof RuntimeState;
         * }
         * </pre>
         *
         * @param state input state object.
         * @return validation of the input state.
         */
        boolean is(AppKitState state);

    }

}
