package net.lorletix.login.lib.mariadb.plugin.authentication.standard;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPluginFactory;

/** Native password authentication module */
public class NativePasswordPluginFactory implements AuthenticationPluginFactory {

  /**
   * Return "mysql_native_password" plugin type
   *
   * @return "mysql_native_password"
   */
  public String type() {
    // Must equal the plugin name the server sends, or this factory is never chosen.
    return "mysql_native_password";
  }

  /**
   * Initialize plugin
   *
   * @param authenticationData initial useful data = password
   * @param seed inited via inital protocol handshake
   * @param conf current configuration
   * @param hostAddress current host (if any) to distinguish plugin between host or global one
   * @return native password plugin
   */
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {

    // conf and hostAddress are not passed on. The plugin gets only the password and the seed.
    return new NativePasswordPlugin(authenticationData, seed);
  }
}
