/*
 * Declares no members and, being final, cannot be extended either.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.forms;

public final class SpaceFormConstants
{
}
