/*
 * Maps a section name to the SectionLocator used for that section in a document.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator;

public interface SectionPositionMapping
{
    SectionLocator getPositionFor(String sectionName);
}
