/*
 * Abstract SocketFactory whose subclasses additionally receive the driver Configuration and a host
 * string.
 */
package net.lorletix.login.lib.mariadb.util;

import javax.net.SocketFactory;

import net.lorletix.login.lib.mariadb.Configuration;

public abstract class ConfigurableSocketFactory extends SocketFactory {

  public abstract void setConfiguration(Configuration conf, String host);
}
