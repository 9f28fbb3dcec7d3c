package net.lorletix.login.lib.mariadb.client.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Closeable reentrant lock.
 */
public final class ClosableLock extends ReentrantLock implements java.lang.AutoCloseable {

  private static final long serialVersionUID = -8041187539350329669L;

  /**
   * Acquire the lock, for use in a try-with-resources block.
   *
   * @return this lock, released when closed
   */
  public ClosableLock closeableLock() {
    // Returns this so the lock is taken and released by a single try-with-resources statement.
    lock();
    return this;
  }

  @Override
  public void close() {
    // Must run on the thread that locked, once for each acquire.
    unlock();
  }
}
