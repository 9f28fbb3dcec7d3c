/*
 * Empty marker interface; it declares no methods, so any class may implement it.
 */
package net.lorletix.login.lib.mariadb.message;

public interface ServerMessage {}
