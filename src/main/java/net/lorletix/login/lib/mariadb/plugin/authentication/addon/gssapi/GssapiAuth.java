/*
 * Declares one GSSAPI authentication exchange run over a socket writer and reader, given the
 * packet text and a service principal name.
 */
package net.lorletix.login.lib.mariadb.plugin.authentication.addon.gssapi;

import java.io.IOException;
import java.sql.SQLException;

import net.lorletix.login.lib.mariadb.client.socket.Reader;
import net.lorletix.login.lib.mariadb.client.socket.Writer;

/** GSSAPI plugin authentication driver interface */
public interface GssapiAuth {
  void authenticate(
      Writer out, Reader in, String gssapiPacket, String servicePrincipalName)
      throws IOException, SQLException;
}
