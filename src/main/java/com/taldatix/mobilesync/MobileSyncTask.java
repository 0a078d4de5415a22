package com.taldatix.mobilesync;

/**
 * Describes a task which can be executed by a mobile sync session.
 */
public interface MobileSyncTask {
    /**
     * Sets a callback interface used to receive a notification whenever the task state changes.
     *
     * @param callback The task callback.
     */
    void setTaskCallback(TaskCallback callback);

    /**
     * Gets the mobile sync session which owns this task.
     *
     * @return The sync session.
     */
    MobileSyncSession getSession();

    /**
     * Gets the current state of the task.
     *
     * @return The state.
     */
    State getState();
    
    /**
     * Gets a value which indicates whether this task was stopped before completion.
     * 
     * @return This method returns <c>true</c> if this task was interrupted; otherwise <c>false</c>.
     */
    boolean isInterrupted();
    
    /**
     * Sets a value which indicates whether an exception should be thrown if the task was stopped
     * before completion.
     * 
     * @param failIfInterrupted If set to <c>true</c> an exception will be thrown if this task was
     * stopped before completion; otherwise an exception will only be thrown in case of actual 
     * error.
     */
    void setFailIfInterrupted(boolean failIfInterrupted);

    /**
     * Gets a value which indicates whether an exception should be thrown if this task was stopped
     * before completion.
     *
     * @return This methods returns <c>true</c> if an exception will be thrown if this task was
     * stopped before completion; otherwise <c>false</c>.
     */
    boolean failIfInterrupted();
    
    /**
     * Gets the first error which occurred during the execution of the task, if any.
     * 
     * @return This method return the first error which occurred during the execution of the task 
     * or <c>null</c> if no errors occurred.
     */
    MobileSyncException getError();

    /**
     * Sets an analyzer.
     *
     * @param analyzer The analyzer to set.
     */
    void setAnalyzer(MobileSyncAnalyzer analyzer);
    
    /**
     * Suspends the task execution.
     */
    void suspend();

    /**
     * Resumes the task execution.
     */
    void resume();

    /**
     * Stops the task execution.
     */
    void stop();
    
    /**
     * Defines a task state.
     * <p>
     * State diagram:
     * <pre>
     *             READY -> (run) ----\
     *              ^                 v
     *              + <- (resume) <-+ RUNNING
     *              |               ^ |    |
     *            COMPLETED        /  +-- (suspend)
     *              ^             /         |
     *              +-<------- (stop) <-----+
     * </pre>
     */
    public enum State {
        /**
         * The task is ready to run.
         */
        READY,
        
        /**
         * The task is running.
         */
        RUNNING,

        /**
         * The task is suspended.
         */
        SUSPENDED,
        
        /**
         * The task has been completed and can be immediatly used freed to
         * free resources.
         */
        COMPLETED,
    }
    
    /**
     * Interface implemented by a callback object which is notified each time
     * the state of this mobile sync task changes.
     */
    @FunctionalInterface
    public interface TaskCallback {
        /**
         * Called whenever the state of the task changes.
         * 
         * @param task The task.
         * @param oldState The previous state.
         * @param newState The new state.
         */
        void onStateChange(MobileSyncTask task, State oldState, State newState);
    }
}
