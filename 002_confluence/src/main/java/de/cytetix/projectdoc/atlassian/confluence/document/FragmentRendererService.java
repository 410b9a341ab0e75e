package de.cytetix.projectdoc.atlassian.confluence.document;

/**
 * Marker Interface.
 */
public interface FragmentRendererService extends FragmentRenderer
{
}
