/*
 * Defines index-keyed statement parameter storage: lookup, presence test, assignment, size and
 * copy.
 */
package net.lorletix.login.lib.mariadb.client.util;

/**
 * Parameter collection of statement.
 */
public interface Parameters {

  Parameter get(int index);

  boolean containsKey(int index);

  void set(int index, Parameter p);

  int size();

  Parameters clone();
}
