package net.lorletix.login.lib.mariadb.plugin.authentication.standard;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPluginFactory;

/** Parsec authentication module */
public class ParsecPasswordPluginFactory implements AuthenticationPluginFactory {

  /**
   * Return "parsec" plugin type
   *
   * @return "parsec"
   */
  public String type() {
    // Must equal the plugin name the server sends, or this factory is never chosen.
    return "parsec";
  }

  /**
   * Initialize plugin
   *
   * @param authenticationData initial authentication useful data
   * @param seed inited via initial protocol handshake
   * @param conf current configuration
   * @param hostAddress current host (if any) to distinguish plugin between host or global one
   * @return plugin
   */
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {

    // conf and hostAddress are not passed on. The plugin gets only the authentication data and the
    // seed.
    return new ParsecPasswordPlugin(authenticationData, seed);
  }
}
