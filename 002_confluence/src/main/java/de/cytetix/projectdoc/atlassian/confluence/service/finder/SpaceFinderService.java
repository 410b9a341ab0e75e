package de.cytetix.projectdoc.atlassian.confluence.service.finder;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

/**
 * Finds spaces of projectdoc documents.
 */
public interface SpaceFinderService
{

  /**
   * Returns a list of spaces containing projectdoc documents.
   * 
   * @return a list of spaces containing projectdoc documents. There is no
   *         assumption about the size of the list.
   */
  List<Space> findProjectdocSpaces(ConversionContext conversionContext);

  /**
   * Returns a list of space keys containing projectdoc documents.
   * 
   * @return a list of space keys containing projectdoc documents. There is no
   *         assumption about the size of the list.
   */
  List<String> findProjectdocSpaceKeys(ConversionContext conversionContext);

  /**
   * Returns a projectdoc space report.
   * 
   * @return a projectdoc space report.
   */
  ProjectdocSpaceReport fetchProjectdocSpaceReport(
      final ConversionContext conversionContext);

  /**
   * Runs a search to find out if a space contains projectdoc documents.
   * 
   * @param spaceKey
   *          the key of the space that should be scanned.
   * @return {@code true} if there is at least one projectdoc document in the
   *         space.
   */
  boolean isProjectdocSpace(final ConversionContext conversionContext,
      String spaceKey);

}
