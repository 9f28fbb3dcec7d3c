package net.lorletix.login.lib.mariadb.plugin.authentication.addon;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPluginFactory;

/** GssApi authentication plugin factory */
public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {

  /**
   * Return "auth_gssapi_client" plugin type
   *
   * @return "auth_gssapi_client"
   */
  public String type() {
    // Must equal the plugin name the server sends, or this factory is never chosen.
    return "auth_gssapi_client";
  }

  /**
   * Initialize plugin if "auth_gssapi_client" is requested
   *
   * @param authenticationData initial authentication useful data
   * @param seed inited via initial protocol handshake
   * @param conf current configuration
   * @param hostAddress current host (if any) to distinguish plugin between host or global one
   * @return plugin
   */
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {

    // authenticationData and hostAddress are not used. The plugin gets only the seed and the
    // configuration.
    return new SendGssApiAuthPacket(seed, conf);
  }
}
