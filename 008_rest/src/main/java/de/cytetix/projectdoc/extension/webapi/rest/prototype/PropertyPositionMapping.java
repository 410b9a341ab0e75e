/*
 * Chooses, for each property name, the PropertyLocator.Position used when writing that property
 * into a document.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;

public interface PropertyPositionMapping
{
    PropertyLocator.Position getPositionFor(String propertyName);
}
