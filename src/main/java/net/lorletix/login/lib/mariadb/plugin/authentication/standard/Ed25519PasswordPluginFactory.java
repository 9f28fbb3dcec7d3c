package net.lorletix.login.lib.mariadb.plugin.authentication.standard;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPluginFactory;

/** Ed25519 authentication module */
public class Ed25519PasswordPluginFactory implements AuthenticationPluginFactory {

  /**
   * Return "client_ed25519" plugin type
   *
   * @return "client_ed25519"
   */
  public String type() {
    // Must equal the plugin name the server sends, or this factory is never chosen.
    return "client_ed25519";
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
    return new Ed25519PasswordPlugin(authenticationData, seed);
  }
}
