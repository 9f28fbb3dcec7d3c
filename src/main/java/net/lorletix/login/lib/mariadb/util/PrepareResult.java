/*
 * Declares read access to a prepared statement's SQL text and parameter count.
 */
package net.lorletix.login.lib.mariadb.util;

public interface PrepareResult {
  String getSql();

  int getParamCount();
}
