/*
 * Labels spaces that were created from one particular space blueprint. A subclass supplies the
 * blueprint's complete module key and the label name. onSpaceBlueprintCreate compares the event's
 * blueprint key with that key. Only on a match does it ask the shared SpaceLabelManager for the
 * space's current labels, and it adds the label only when it is not already there.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public abstract class AbstractSpaceLabelListener
{

  // ********************************* Fields *********************************

  protected final SpaceLabelManager spaceLabelManager;

  // ****************************** Initializer *******************************

  protected AbstractSpaceLabelListener(final SpaceLabelManager spaceLabelManager)
  {
    this.spaceLabelManager = spaceLabelManager;
  }

  // ****************************** Dependencies ******************************

  /**
   * The module key the listener targets on.
   *
   * @return the module key, never <code>null</code>.
   */
  protected abstract String getModuleKey();

  /**
   * The label to apply to spaces created from the blueprint {@link
   * #getModuleKey()}.
   * 
   * @return the label, never <code>null</code>.
   */
  protected abstract String getLabel();

  // ****************************** Business Methods **************************

  protected void onSpaceBlueprintCreate(final SpaceBlueprintCreateEvent event)
  {
    final SpaceBlueprint spaceBlueprint = event.getSpaceBlueprint();
    final String moduleKey = spaceBlueprint.getModuleCompleteKey();

    // getModuleKey() never returns null by its contract, so a null key from the blueprint just
    // gives false instead of throwing.
    if (getModuleKey().equals(moduleKey))
    {
      final Space space = event.getSpace();
      final String label = getLabel();
      // The check keeps a second event for the same space from adding a duplicate label.
      if (!hasLabel(space, label))
      {
        spaceLabelManager.addLabel(space, label);
      }
    }
  }

  private boolean hasLabel(final Space space, final String labelName)
  {
    final List<Label> labels = spaceLabelManager.getLabelsOnSpace(space);
    // A space with no labels returns false at once, without building a Label.
    if (!labels.isEmpty())
    {
      final Label label = new Label(labelName);

      // The match depends on how Label.equals treats a label built from only a name, compared with
      // the stored labels.
      return labels.contains(label);
    }
    else
    {
      return false;
    }
  }
}
