package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.AdminConsoleCache;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRefMap;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.RoleListMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.TagListMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.ContentElementCounter;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.Version;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathTracker;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * Creates copies of {@link ConversionContext} to be used for child contexts.
 */
public class CopyConversionContextHelper {

  // ********************************* Constants ******************************

  /**
   * Signals that the context is currently used when rendering a transcluded
   * excerpt.
   */
  public static final String TRANSCLUDED =
      "de.cytetix.projectdoc.transcluded";

  /**
   * Signals that the context has already been processed for an AJAX delegation.
   */
  public static final String DELEGATE_MODE =
      "de.cytetix.projectdoc.delegateMode";

  // ********************************* Fields *********************************

  /**
   * Indicates from which perspective the helper context is used. If this is
   * {@code true} the context is used as the parent context, i.e. is not
   * inserted for a page. Otherwise it is used as a context for a page.
   */
  private final boolean isParentContext;

  /**
   * The new context is based on this original context.
   */
  private final ConversionContext originalConversionContext;

  /**
   * When false, the property path tracker is not copied into created contexts.
   */
  private final boolean copyTrackers;

  // ****************************** Initialization ****************************

  private CopyConversionContextHelper(
      final ConversionContext originalConversionContext) {
    this(false, originalConversionContext);
  }

  private CopyConversionContextHelper(final boolean isParentContext,
      final ConversionContext originalConversionContext) {
    this(isParentContext, originalConversionContext, true);
  }

  private CopyConversionContextHelper(final boolean isParentContext,
      final ConversionContext originalConversionContext,
      final boolean copyTrackers) {
    this.isParentContext = isParentContext;
    this.originalConversionContext =
        Validate.notNull(originalConversionContext);
    this.copyTrackers = copyTrackers;
  }

  // ********************************* Methods ********************************

  /**
   * Creates a helper for contexts that are based on the passed
   * {@code originalConversionContext}. The document of this context is
   * registered with the transclusion path tracker.
   *
   * @param originalConversionContext the conversion context on which the new
   *          contexts are based.
   * @return the helper to create conversion contexts based on the original
   *         one.
   */
  public static CopyConversionContextHelper createFromContext(
      final ConversionContext originalConversionContext) {
    return new CopyConversionContextHelper(false, originalConversionContext);
  }

  public static CopyConversionContextHelper createFromContextWithoutTrackers(
      final ConversionContext originalConversionContext) {
    return new CopyConversionContextHelper(false, originalConversionContext,
        false);
  }

  /**
   * Creates a helper for contexts that are based on the passed
   * {@code parentConversionContext}. All properties valid for copying are
   * transferred. The document of the parent context is not registered with the
   * transclusion path tracker.
   *
   * @param parentConversionContext the conversion context on which the new
   *          contexts are based.
   * @return the helper to create conversion contexts based on the passed one.
   */
  public static CopyConversionContextHelper createFromParentContext(
      final ConversionContext parentConversionContext) {
    return new CopyConversionContextHelper(true, parentConversionContext);
  }

  /**
   * Creates a {@link ConversionContext} based on the {@code page}.
   *
   * @param page the page on which the context is created.
   * @param preview set to {@code true} to create a preview rendering context;
   *          {@code false} otherwise.
   * @return the context for rendering the page.
   */
  public static ConversionContext createFrom(final Page page,
      final boolean preview) {
    final ConversionContext context = createContextFor(page);
    if (preview) {
      context.getPageContext().setOutputType(
          ConversionContextOutputType.PREVIEW.value());
    }
    return context;
  }

  public static boolean isForceRerender(
      @Nullable final ConversionContext conversionContext) {
    // Presence of the property is enough; its value is not inspected.
    return conversionContext != null && conversionContext
        .hasProperty("de.cytetix.projectdoc.render-list-as-comma-separated-values");
  }

  /**
   * A null page falls back to a context sharing the original page context.
   */
  public ConversionContext create(final ContentEntityObject page) {
    if (page != null) {
      final ConversionContext context = createContextFor(page);
      return copyInto(context);
    }

    return create();
  }

  public ConversionContext createForTransclusion(
      final ContentEntityObject page)
      throws TransclusionPathRecursionException {
    return createForTransclusion(false, page);
  }

  private ConversionContext createForTransclusion(final boolean safely,
      final ContentEntityObject page)
      throws TransclusionPathRecursionException {
    final ConversionContext context = createContextFor(page);
    configurePageContext(context);
    return copyIntoForTransclusion(safely, context);
  }

  /**
   * Tolerates the page already being on the transclusion path instead of throwing.
   */
  public ConversionContext createForTransclusionSafely(
      final ContentEntityObject page) {
    try {
      return createForTransclusion(true, page);
    } catch (final TransclusionPathRecursionException e) {
      return null;
    }
  }

  public ConversionContext createFromEmpty() {
    final ConversionContext context = baseOnBlank();
    return copyInto(context);
  }

  private static ConversionContext baseOnBlank() {
    return new DefaultConversionContext(new PageContext());
  }

  private static ConversionContext delegate(
      final ConversionContext conversionContext) {
    // The new context shares the original page context object, so changes to it affect both
    // contexts.
    return new DefaultConversionContext(conversionContext.getPageContext());
  }

  private static ConversionContext createContextFor(final ContentEntityObject page) {
    return new DefaultConversionContext(page.toPageContext());
  }

  public ConversionContext create() {
    final ConversionContext context = delegate(this.originalConversionContext);

    return copyInto(context);
  }

  public ConversionContext createForTransclusion()
      throws TransclusionPathRecursionException {
    return createForTransclusion(false);
  }

  private ConversionContext createForTransclusion(final boolean safely)
      throws TransclusionPathRecursionException {
    final ConversionContext context = delegate(this.originalConversionContext);

    configurePageContext(context);

    return copyIntoForTransclusion(safely, context);
  }

  /**
   * Keeps the output type, such as preview, of the original context in the new one.
   */
  private void configurePageContext(final ConversionContext context) {
    if (this.originalConversionContext != null) {
      final PageContext originalPageContext =
          this.originalConversionContext.getPageContext();
      if (originalPageContext != null) {
        final String originalPageContextOutputType =
            originalPageContext.getOutputType();

        context.getPageContext().setOutputType(originalPageContextOutputType);
      }
    }
  }

  private ConversionContext copyIntoForTransclusion(final boolean safely,
      final ConversionContext context)
      throws TransclusionPathRecursionException {
    // Marked before copying so isTranscluded reports true for this context.
    context.setProperty(TRANSCLUDED, true);
    createTracker(safely, context);
    ContentElementCounter.initTracker(context);
    return copyInto(context);
  }

  private void createTracker(final boolean safely,
      final ConversionContext context)
      throws TransclusionPathRecursionException {
    final ContentEntityObject entity = context.getEntity();
    if (entity != null) {
      final long documentId = entity.getId();
      createTracker(safely, context, documentId);
    }
  }

  private void createTracker(final boolean safely,
      final ConversionContext context, final long documentId)
      throws TransclusionPathRecursionException {
    // A copy of the stored tracker is used, so sibling transclusions each extend their own path
    // and do not see each other's visits.
    final Object value = this.originalConversionContext
        .getProperty("de.cytetix.projectdoc.transclusion.tracker");

    final TransclusionPathTracker tracker;
    if (value instanceof TransclusionPathTracker) {
      final TransclusionPathTracker stored = (TransclusionPathTracker) value;
      tracker = new TransclusionPathTracker(stored);
    } else {
      // A fresh tracker starts with the original document so transcluding it into itself is
      // detected; a parent context is not a page and is skipped.
      tracker = new TransclusionPathTracker();
      // init the tracker with the document of the original context
      if (!this.isParentContext) {
        final ContentEntityObject entity =
            this.originalConversionContext.getEntity();
        if (entity != null) {
          tracker.visit(entity.getId());
        }
      }
    }

    context.setProperty("de.cytetix.projectdoc.transclusion.tracker", tracker);

    if (!this.isParentContext) {
      // A false result means the document is already on the path; the safe variant tolerates this
      // and continues.
      final boolean added = tracker.visit(documentId);

      if (!added && !safely) {
        throw new TransclusionPathRecursionException(tracker, documentId);
      }
    }
  }

  private ConversionContext copyInto(final ConversionContext context) {
    // Runs again even when a caller already configured the page context; the result is the same
    // output type.
    configurePageContext(context);

    // Only values present in the original context are copied; missing keys leave the target
    // unchanged.
    copyProperty(context, AdminConsoleCache.KEY);
    copyProperty(context, TagListMacro.KEY_CONTEXT);
    copyProperty(context, RoleListMacro.KEY_CONTEXT);
    copyProperty(context, Version.KEY);
    copyProperty(context, "de.cytetix.projectdoc.lucene.context");
    copyProperty(context, AdministrationMode.PD_ADMINISTRATION_CONTEXT_KEY);
    copyProperty(context, PropertyName.createContextKey("show-title"));
    copyProperty(context, Headings.HEADING_STARTING_LEVEL.getContextKey());
    copyProperty(context, "de.cytetix.projectdoc.space.console");
    copyProperty(context, RemoteController.CONTEXT_KEY);

    copyProperty(context,
        "de.cytetix.projectdoc.render-list-as-comma-separated-values");
    copyProperty(context, TransclusionContext.KEY);
    copyProperty(context, ContentElementCounter.KEY);
    copyProperty(context, "DocumentPropertyRefs");

    for (final String name : Doctype.BODY_PROPERTIES) {
      copyProperty(context, name);
    }
    copyProperty(context, DocumentPropertyRefMap.KEY);

    // Passes this helper so further properties are copied from the same original context.
    ScrollOfficeSupport.copyProperties(this, context);

    if (copyTrackers) {
      copyPropertyTracker(context);
    }
    // Heading and print quirk settings are copied by their own classes after the listed keys.
    Headings.copyProperties(this.originalConversionContext, context);
    PrintQuirkMode.copyProperties(this.originalConversionContext, context);
    copyProperty(context, "render-transclusion-box");

    return context;
  }

  public boolean copyPropertyTracker(final ConversionContext context) {
    final Object value = this.originalConversionContext
        .getProperty("de.cytetix.projectdoc.property.tracker");

    // The tracker is copied so the child's visits do not change the parent's tracker.
    if (value instanceof PropertyPathTracker) {
      final PropertyPathTracker copy =
          new PropertyPathTracker((PropertyPathTracker) value);
      context.setProperty("de.cytetix.projectdoc.property.tracker", copy);
      return true;
    }

    return false;
  }

  public boolean copyProperty(final ConversionContext context,
      final String key) {
    return ContextPropertyUtils.copyProperty(this.originalConversionContext,
        context, key);
  }

  public ConversionContext createForTransclusionSafely() {
    try {
      return createForTransclusion(true);
    } catch (final TransclusionPathRecursionException e) {
      return null;
    }
  }

  public static ConversionContext createFrom(final ContentEntityObject page) {
    final ConversionContext context = createContextFor(page);
    return context;
  }

  /**
   * Creates a {@link ConversionContext} based on an empty page context.
   *
   * @return the context for rendering things markups without a page context.
   */
  public static ConversionContext createSpaceConsoleContext() {
    // The space console flag is set on a blank context, so no page entity is available.
    final ConversionContext context = createFrom();
    return applySpaceConsoleContext(context);
  }

  /**
   * Creates a {@link ConversionContext} based on the passed {@code page}
   * context.
   *
   * @param page the page on which the context is created.
   * @return the context for rendering things markups based on the provided
   *         page.
   */
  public static ConversionContext createSpaceConsoleContext(
      final ContentEntityObject page) {
    final ConversionContext context = createFrom(page);
    return applySpaceConsoleContext(context);
  }

  public static ConversionContext applySpaceConsoleContext(final ConversionContext context) {
    context.setProperty("de.cytetix.projectdoc.space.console", Boolean.TRUE);

    return context;
  }

  /**
   * Creates a {@link ConversionContext} based on an empty page context.
   *
   * @return the context for rendering things markups without a page context.
   */
  public static ConversionContext createFrom() {
    final ConversionContext context = baseOnBlank();
    return context;
  }

  public static boolean isTranscluded(final ConversionContext conversionContext) {
    // Absent or non-Boolean values count as not transcluded.
    return Boolean.TRUE.equals(conversionContext.getProperty(TRANSCLUDED));
  }
}
