package net.lorletix.login.lib.mariadb.plugin.authentication.standard;

import net.lorletix.login.lib.mariadb.Configuration;
import net.lorletix.login.lib.mariadb.HostAddress;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.login.lib.mariadb.plugin.AuthenticationPluginFactory;

/** Pam ("dialog") authentication plugin factory */
public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {

  /**
   * Return "dialog" plugin type
   *
   * @return "dialog"
   */
  public String type() {
    // Must equal the plugin name the server sends, or this factory is never chosen.
    return "dialog";
  }

  /**
   * Initialize plugin if "dialog" is requested
   *
   * @param authenticationData initial authentication useful data
   * @param seed inited via initial protocol handshake
   * @param conf current configuration
   * @param hostAddress current host (if any) to distinguish plugin between host or global one
   * @return plugin
   */
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {

    // seed and hostAddress are not used. The plugin gets the authentication data and the
    // configuration.
    return new SendPamAuthPacket(authenticationData, conf);
  }
}
