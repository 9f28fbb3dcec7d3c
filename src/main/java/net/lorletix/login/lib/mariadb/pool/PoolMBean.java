/*
 * Exposes four read-only long counters of pool connections and requests.
 */
package net.lorletix.login.lib.mariadb.pool;

public interface PoolMBean {
  long getActiveConnections();

  long getTotalConnections();

  long getIdleConnections();

  long getConnectionRequests();
}
