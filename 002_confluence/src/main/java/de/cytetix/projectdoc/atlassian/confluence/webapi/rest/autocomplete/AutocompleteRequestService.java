/*
 * Contract for turning an autocomplete term query into matching names, annotated with Active
 * Objects' @Transactional.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.List;

@Transactional
public interface AutocompleteRequestService
{
  // ********************************* Methods ********************************

  List<NameElement> execute(final I18NBean i18n, final TermQuery termQuery)
      throws IllegalArgumentException;

}
