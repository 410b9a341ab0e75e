/* Stand-in for SAL's ConnectionCallback (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

/**
 * Work to run on a JDBC connection.
 */
public interface ConnectionCallback<T>
{
  T execute(Connection connection);
}
