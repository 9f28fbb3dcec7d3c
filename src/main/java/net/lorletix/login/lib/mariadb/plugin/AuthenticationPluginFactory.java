package net.lorletix.login.lib.mariadb.plugin;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;

/**
 * Authentication plugin factory to register non default authentication plugin. This relate to
 * plugin called when server send a "AuthSwitchRequest" packet.
 */
public interface AuthenticationPluginFactory {

  /**
   * Plugin type name. Used to identify which plugin to use when server send a "AuthSwitchRequest"
   * packet
   *
   * @return the plugin name
   */
  String type();

  /**
   * Initialize authentication plugin with initial data.
   *
   * @param authenticationData initial authentication useful data
   * @param seed inited via initial protocol handshake
   * @param conf current configuration
   * @param hostAddress current host (if any) to distinguish plugin between host or global one
   * @return authentication plugin instance
   */
  AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf,
      HostAddress hostAddress);

  /**
   * Indicate that plugin type require ssl.
   *
   * @return does plugin requires SSL
   */
  default boolean requireSsl() {
    // Default is no SSL requirement. A factory overrides this to make its plugin demand SSL.
    return false;
  }
}
