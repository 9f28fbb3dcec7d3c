package net.lorletix.login.lib.mariadb.export;

import java.sql.SQLException;

import net.lorletix.login.lib.mariadb.BasePreparedStatement;
import net.lorletix.login.lib.mariadb.client.Client;
import net.lorletix.login.lib.mariadb.client.ColumnDecoder;

/**
 * Server-side prepared statement.
 */
public interface Prepare {

  /**
   * Close prepare. 
   *
   * @param connection current connection
   * @throws SQLException if error happen
   */
  void close(Client connection) throws SQLException;

  /**
   * Internal Close method, decreasing use count and really close if needed.
   *
   * @param connection db connection
   * @param preparedStatement current prepare statement if the one that try to close
   * @throws SQLException if exception occur on prepare statement closing
   */
  void decrementUse(Client connection, BasePreparedStatement preparedStatement)
      throws SQLException;

  /**
   * The id the server assigned to this prepared statement.
   */
  int getStatementId();

  /**
   * Get ColumnInformation for parameters, if any.
   *
   * @return columns definition or null.
   */
  ColumnDecoder[] getParameters();

  /**
   * Result column definitions. setColumns can replace them, so do not cache an earlier array.
   */
  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] columns);
}
