/* Stand-in for Confluence's Labelable (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

import java.util.List;

/**
 * Something that carries labels.
 */
public interface Labelable
{
  List<Label> getLabels();

  List<Labelling> getLabellings();

  void addLabelling(Labelling labelling);

  void removeLabelling(Labelling labelling);
}
