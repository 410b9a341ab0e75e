/*
 * Declares a two-method contract: a check whether a handler applies and a step that reports a
 * boolean result.
 */
package de.cytetix.projectdoc.atlassian.confluence.blueprint.handler;

public interface ContextProviderHandler
{
  boolean isActivated();

  boolean handle();
}
