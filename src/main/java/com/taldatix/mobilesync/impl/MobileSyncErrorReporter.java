package com.taldatix.mobilesync.impl;

/**
 * This class provides error reporter implementation which allows establish communication
 * between native thread errors and other threads
 */
final class MobileSyncErrorReporter<T extends Exception> {

  /**
   * This field provides thread local throwable reference
   */
  private final ThreadLocal<Throwable> localThrowable;

  /**
   * Main constructor
   */
  MobileSyncErrorReporter() {
    this.localThrowable = new ThreadLocal<>();
  }

  /**
   * This method initializes reporter
   */
  void begin() {
    // Clears anything left by an earlier run on this thread, since end() does not clear the slot.
    this.localThrowable.remove();
  }

  /**
   * This method sets specified checked exception into local reporter
   *
   * @param e exception to be set
   */
  void exception(T e) {
    this.localThrowable.set(e);
  }

  /**
   * This method sets specified fatal error into local reporter
   *
   * @param e fatal error to be set
   */
  void error(Error e) {
    this.localThrowable.set(e);
  }

  /**
   * This method sets specified runtime exception into local reporter
   *
   * @param e exception to be set
   */
  void runtimeException(RuntimeException e) {
    this.localThrowable.set(e);
  }

  /**
   * This method finishes current reporting
   *
   * @throws T checked exception previously reported if any
   */
  void end() throws T {
    Throwable result = this.localThrowable.get();
    if (result != null) {
      try {
        // Runtime exceptions and errors are rethrown as they are; anything else is assumed to be
        // T. The cast is unchecked, so a checked exception of another type would still escape
        // unchanged.
        throw result;
      } catch (RuntimeException | Error e) {
        throw e;
      } catch (Throwable e) {
        //noinspection unchecked
        throw (T) e;
      }
    }
  }

}
