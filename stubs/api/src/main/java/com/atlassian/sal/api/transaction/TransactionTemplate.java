/* Stand-in for SAL's TransactionTemplate (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.transaction;

public class TransactionTemplate extends Exception
{
  private static final long serialVersionUID = 1L;
}
