package net.lorletix.login.lib.mariadb.util.timeout;

/**
 * This is used for handling statements' query timeout.
 */
public interface QueryTimeoutHandler extends AutoCloseable {
  QueryTimeoutHandler create(int timeoutSeconds);

  /**
   * Redeclared without a throws clause, so try-with-resources needs no catch block.
   */
  @Override
  void close();
}
