/*
 * Creates a Confluence page for a projectdoc document, either from plain request values or from an
 * input model carrying properties and sections. Both public entry points end in the six-argument
 * createDocument. It builds a blueprint context map, resolves the parent page from the location
 * path, checks write permission, resolves the doctype and template key, applies title replacements
 * and hands everything to CreateProjectdocDocument. The nested DocumentPropertiesMapper turns the
 * input model's properties into context entries keyed by localized property names. The service
 * itself holds only its injected collaborators; each call builds its own i18n bean, context and
 * helpers.
 */
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.api.ParentPageHandler;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.DoctypeWizard;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControlChangeSpecification;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.TitleConstructionContentProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Property;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.atlassian.confluence.util.PageTitleReplacements;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentHierarchyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a service to create projectdoc documents.
 */
public class CreateDocumentService {
  // --- constants ------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(CreateDocumentService.class);

  // --- members --------------------------------------------------------------

  private final ProjectdocUser user;
  /**
   * The page and space managers go to both the CreateProjectdocDocument and the
   * DocumentLocationHandler created in each createDocument call.
   */
  private final PageManager pageManager;

  /**
   * Marker support, the blueprint manager and service, and the creation event service are not used
   * directly here; they are only passed on to CreateProjectdocDocument.
   */
  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final SpaceManager spaceManager;
  /**
   * Used only by the DocumentLocationHandler that turns a location path into a parent page.
   */
  private final ParentPageHandler parentPageHandler;
  private final ContentBlueprintManager contentBlueprintManager;
  private final ProjectdocBlueprintService contentBlueprintService;
  /**
   * Consulted once per call to map the resolved doctype name to its wizard parameters and template
   * module key.
   */
  private final ProjectdocDoctypeService doctypeService;
  private final ProjectdocDocumentCreationEventService documentCreationEventService;

  // --- construction ---------------------------------------------------------

  /**
   * Sets all required dependencies.
   *
   * @param user the user creating the documents.
   * @param pageManager the page manager to create the document page.
   * @param spaceManager the space manager to access space details.
   * @param contentMarkerSupport the marker support for the projectdoc meta
   *          data.
   * @param parentPageHandler the handler for parent pages.
   * @param contentBlueprintManager a helper to create the underlying document.
   * @param contentBlueprintService a service to access document blueprints.
   * @param doctypeService a service to access the definition of doctypes.
   * @param documentCreationEventService a service to notifiy listeners about
   *          newly created projectdoc documents.
   */
  public CreateDocumentService(final ProjectdocUser user,
      final PageManager pageManager, final SpaceManager spaceManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ParentPageHandler parentPageHandler,
      ContentBlueprintManager contentBlueprintManager,
      ProjectdocBlueprintService contentBlueprintService,
      ProjectdocDoctypeService doctypeService,
      ProjectdocDocumentCreationEventService documentCreationEventService) {
    // Arguments are stored as given; none is checked for null here.
    this.user = user;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.parentPageHandler = parentPageHandler;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.doctypeService = doctypeService;
    this.documentCreationEventService = documentCreationEventService;
  }

  // --- business -------------------------------------------------------------

  private static final class DocumentPropertiesMapper {
    /**
     * Collects the context entries for one input document; i18n turns message keys into the
     * localized property names that key initialAttributes.
     */
    private final I18NBean i18n;
    /**
     * Keyed by property name in input order; for a duplicate name the later property replaces the
     * earlier one but keeps the first position.
     */
    private final LinkedHashMap<String, Property> initialAttributes;
    /**
     * The map behind every context this helper creates; entries may hold null, for example when a
     * looked-up property is absent.
     */
    private final Map<String, Object> contextMap = new HashMap<>();

    private DocumentPropertiesMapper(final I18NBean i18n,
        final DocumentInputModel document) {
      this.i18n = i18n;
      // The property map must exist before the put below, which stores the map itself under the
      // initial-properties key; since it is not a Property, it is stored without unwrapping.
      this.initialAttributes = createInitialProperties(document.getProperties());

      putToContext("de.cytetix.projectdoc.create.initialProperties",
          initialAttributes);
    }

    @Nullable
    private Property getProperty(final String name) {
      // Lookup is by the literal name, so callers must pass an already localized name, not a
      // message key.
      return initialAttributes.get(name);
    }

    @Nullable
    private String getPropertyAsString(final String name) {
      final Property property = getProperty(name);
      if (property != null) {
        return property.getValue();
      }
      return null;
    }

    private LinkedHashMap<String, Property> createInitialProperties(
        final List<PropertyInputModel> properties) {
      final LinkedHashMap<String, Property> list =
          new LinkedHashMap<>(properties.size());

      for (final PropertyInputModel property : properties) {
        String name = property.getName();
        final String controls =
            PropertyControlChangeSpecification.createControls(
                property.getControls());
        // Each entry keeps the input's locator, name, value and converted controls; the final true
        // is passed for every input property alike.
        final Property initialProperty = new Property(property.getLocator(),
            name, property.getValue(), controls, true);
        list.put(name, initialProperty);
      }

      return list;
    }

    private Object putPropertyToContext(final String contextAndPropertyKey) {
      // The same string serves as the context key and as the message key that is localized to find
      // the property.
      return putPropertyToContext(contextAndPropertyKey,
          contextAndPropertyKey);
    }

    private Object putPropertyToContext(final String contextKey,
        final String propertyKey) {
      // The message key, such as projectdoc.doctype.common.name, is translated with the user's
      // i18n bean, so which input property matches depends on that locale.
      final String propertyName = i18n.getText(propertyKey);
      final Property value = initialAttributes.get(propertyName);
      if (value == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No value for '{}' provided.", propertyName);
        }
        // The key is still written with null, so it is present afterwards and any earlier value
        // under it is cleared.
        contextMap.put(contextKey, null);
        return null;
      }

      // Only the string value reaches the context; locator and controls stay in the
      // initial-properties map.
      final String stringValue = value.getValue();
      contextMap.put(contextKey, stringValue);

      // Returned so the outer class can reuse it, as the doctype and page-title code do.
      return stringValue;
    }

    private void putToContext(final String name, final Object value) {
      // Property values are unwrapped to their string value; every other value, including null and
      // lists, is stored unchanged.
      if (value instanceof Property) {
        contextMap.put(name, ((Property) value).getValue());
      } else {
        contextMap.put(name, value);
      }
    }

    private void putToContext(final TitleConstructionContentProvider provider,
        final String doctype) {
      // The provider receives a new adapter over contextMap, so it sees every entry put before
      // this call.
      provider.adjust(createContext(), doctype);
    }

    public ProjectDocContext createContext() {
      // Each call makes a new adapter given the same contextMap.
      return new MapContextAdapter(contextMap);
    }
  }

  /**
   * Create a document from the given hierarchy input.
   *
   * @param spaceKey the space key to create the document in.
   * @param location the path of the location of the new document. This is not
   *          ambigous in Confluence. The path, must use names separated with a
   *          slash /. Example: {@code Projects/Foo Bar/Baz}.
   * @param hierarchy the document hierarchy as the input for creating the
   *          documents.
   *
   * @return the page of the new document.
   * @throws IllegalArgumentException if the document cannot be created at the
   *           location.
   * @throws BlueprintException if something goes wrong on blueprint handling or
   *           creation.
   */
  public Page createDocument(final String spaceKey, final String location,
      final DocumentHierarchyInputModel hierarchy) throws IllegalArgumentException, BlueprintException {
    // Passes null for doctype, name and short description, so the doctype, name and short
    // description must come from the hierarchy's properties (or, for the doctype, the context).
    return createDocument(null, null, null, spaceKey, location, hierarchy);
  }

  /**
   * Create a document in the given Confluence space at the specified location.
   *
   * @param doctype the doctype or blueprint ID to create the document for.
   * @param name the name of the new document.
   * @param shortDescription the short description of the document.
   * @param spaceKey the key of the space the document should be created in.
   * @param locationPath the path of the location of the new document. This is
   *          not ambigous in Confluence. The path, must use names separated
   *          with a slash /. Example: {@code Projects/Foo Bar/Baz}.
   * @param document the document to create. May contain initial properties.
   *
   * @return the page containing the page of the new projectdoc document.
   * @throws IllegalArgumentException if the user may not write to the parent
   *           page or the doctype is missing or unknown.
   * @throws BlueprintException if something goes wrong on blueprint handling or
   *           creation.
   */
  public Page createDocument(final String doctype, final String name,
      final String shortDescription, final String spaceKey,
      final String locationPath, final DocumentInputModel document)
      throws IllegalArgumentException, BlueprintException {
    // Logging comes before any work, so a request that later fails is still recorded at debug
    // level.
    if (LOG.isDebugEnabled()) {
      if (document == null) {
        logQueryRequest(doctype, name, shortDescription, spaceKey, locationPath);
      } else {
        LOG.debug("Uploading document to space '{}': {}", spaceKey, document);
      }
    }

    // Created per call for this user; its localized names decide which input properties count as
    // name, short description, title and doctype.
    final I18NBean i18n = user.createI18n();

    final CreateProjectdocDocument creator = new CreateProjectdocDocument(i18n,
        contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);

    // Without a document the context comes straight from the parameters; with one, the name, short
    // description and template label come from the document's properties first, and the parameters
    // only fill gaps.
    final ProjectDocContext context = (document == null)
        ? createContext(doctype, name, shortDescription, spaceKey)
        : createContext(doctype, name, shortDescription, i18n, spaceKey,
        document);

    final DocumentLocationHandler locationHandler =
        new DocumentLocationHandler(spaceManager, pageManager,
            parentPageHandler);
    // The parent page is resolved first because its space key replaces the requested one and its
    // permissions are tested next.
    final Page parentPage =
        locationHandler.calcParentPage(context, spaceKey, locationPath);
    // Overwrites the space key set while building the context, so the page is created in the
    // parent page's space even if that differs from spaceKey.
    context.put(BlueprintContextKeys.SPACE_KEY.key(), parentPage.getSpaceKey());

    // Permission is checked before the doctype is resolved, so a caller without write access gets
    // this error even for a request with no doctype.
    if (!user.hasPermissionsToWrite(parentPage)) {
      throw new IllegalArgumentException(
          "User has not sufficient privileges to create a child page to the parent page '"
              + parentPage.getSpaceKey() + '.' + parentPage.getDisplayTitle()
              + " (" + parentPage.getId() + ").");
    }

    // Precedence: the doctype argument, then the document's localized doctype property, then the
    // doctype entry in the context.
    final String ensuredDoctype = ensureDoctype(i18n, document, doctype, context);
    if (StringUtils.isBlank(ensuredDoctype)) {
      throw new IllegalArgumentException(
          "Doctype is missing. The projectdoc document cannot be created without a doctype.");
    }
    // A null result is allowed here; calcTemplateKey decides later whether the name can still
    // serve as a full blueprint key.
    final ProjectdocDoctype doctypeInstance =
        doctypeService.getDoctype(ensuredDoctype);
    if (doctypeInstance != null) {
      // Wizard parameters are copied after the context is built, so one with the same name as an
      // existing entry overwrites it; this happens before the replacements below, which therefore
      // see the wizard values.
      for (DoctypeWizard.Parameter parameter : doctypeInstance.getWizard().getParameters()) {
        context.put(parameter.getName(), parameter.getValue());
      }
    }

    // The replacer gets the whole context map, the current date and the user, so the name and
    // short description replacements can draw on any context entry.
    final PageTitleReplacements replacer = new PageTitleReplacements();
    final Map<String, Object> contextMap = context.getMap();
    // One date is taken for both replacements, so name and short description see the same time.
    final Date currentDate = new Date();

    // A missing name stays null, which is blank, so replacement is skipped for it.
    final String documentName =
        Objects.toString(context.get("projectdoc.doctype.common.name"), null);
    if (StringUtils.isNotBlank(documentName)) {
      String result =
          replacer.replaceAll(documentName, contextMap, currentDate, user);
      context.put("projectdoc.doctype.common.name", result);
    }

    // Same treatment as the name: only a non-blank short description is replaced and written back.
    final String documentShortDescription = Objects.toString(context
        .get("projectdoc.doctype.common.shortDescription"), null);
    if (StringUtils.isNotBlank(documentShortDescription)) {
      String result = replacer.replaceAll(documentShortDescription, contextMap,
          currentDate, user);
      context.put("projectdoc.doctype.common.shortDescription", result);
    }

    // Computed after all context changes; it either throws for an unknown doctype or yields the
    // key passed to the creator.
    final String templateKey = calcTemplateKey(doctypeInstance, ensuredDoctype);

    return creator.create(context, templateKey, parentPage);
  }

  private String ensureDoctype(final I18NBean i18n,
      final DocumentInputModel document, final String doctype,
      final ProjectDocContext context) {
    if (StringUtils.isNotBlank(doctype)) {
      return doctype;
    } else if (document != null) {
      // The doctype property name is localized, so the document must label it in the user's
      // language; a blank value falls through to the context.
      final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
      final String doctypeFromDocument = document.getPropertiesMap().get(doctypeName);
      if (StringUtils.isNotBlank(doctypeFromDocument)) {
        return doctypeFromDocument;
      }
    }

    // Last resort; the caller rejects a null or blank result with an IllegalArgumentException.
    return context.getAsString("projectdoc.doctype.common.doctype");
  }

  private ProjectDocContext createContext(final String doctype,
      final String name, final String shortDescription, final String spaceKey) {
    // Plain-parameter path: there are no input properties or sections, and the name doubles as the
    // page title.
    final Map<String, Object> contextMap = new HashMap<>();

    contextMap.put("projectdoc.doctype.common.name", name);
    contextMap.put("projectdoc.doctype.common.shortDescription",
        shortDescription);

    // Provisional; createDocument later replaces it with the parent page's space key.
    contextMap.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    contextMap.put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), name);
    // The doctype argument becomes the template label, and the result mode is view with no page
    // title prefix.
    contextMap.put(BlueprintContextKeys.TEMPLATE_LABEL.key(), doctype);
    contextMap.put(BlueprintContextKeys.CREATE_RESULT.key(), "view");
    contextMap.put(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key(), "true");

    return new MapContextAdapter(contextMap);
  }

  private ProjectDocContext createContext(final String doctype,
      final String defaultName, final String defaultShortDescription,
      final I18NBean i18n, final String spaceKey,
      final DocumentInputModel document) {
    // Defaults must be added before the mapper is built, because the mapper reads the document's
    // property list only once in its constructor.
    applyDefaults(i18n, document, defaultName, defaultShortDescription);

    final DocumentPropertiesMapper helper =
        new DocumentPropertiesMapper(i18n, document);

    // A present but empty property is kept as an empty string, so the doctype argument is used
    // only when the property is absent or its value is null.
    String putDoctype =
        Objects.toString(helper.putPropertyToContext("projectdoc.doctype.common.doctype"), null);
    if (putDoctype == null) {
      putDoctype = doctype;
      if (LOG.isDebugEnabled()) {
        LOG.debug("Using doctype '{}' to create new document.", doctype);
      }
    }

    // Also puts the name into the context, which must happen before the title provider below runs.
    final Object contentPageTitle = calcContentPageTitle(i18n, helper);
    // The provider works on the entries collected so far and the resolved doctype; the short
    // description and blueprint keys are added only afterwards.
    helper.putToContext(new TitleConstructionContentProvider(), putDoctype);

    helper.putPropertyToContext("projectdoc.doctype.common.shortDescription");

    helper.putToContext(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    helper.putToContext(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), contentPageTitle);
    // Uses the resolved doctype, so here a doctype property wins over the argument, while
    // ensureDoctype prefers the argument.
    helper.putToContext(BlueprintContextKeys.TEMPLATE_LABEL.key(), putDoctype);
    helper.putToContext(BlueprintContextKeys.CREATE_RESULT.key(), "view");
    helper.putToContext(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key(),
        "true");

    // Sections keep input order; each is converted by SectionInputModel.toSection, and the list is
    // stored as is because it is not a Property.
    final List<SectionInputModel> sectionModels = document.getSections();
    final List<Section> sections = new ArrayList<>(sectionModels.size());
    for (final SectionInputModel sectionModel : sectionModels) {
      final Section section = SectionInputModel.toSection(sectionModel);
      sections.add(section);
    }
    helper.putToContext(
        "de.cytetix.projectdoc.create.initialSections", sections);

    return helper.createContext();
  }

  private void applyDefaults(final I18NBean i18n,
      final DocumentInputModel document, final String defaultName,
      final String defaultShortDescription) {
    // The containsKey checks below use this map as it was before any additions.
    final Map<String, String> properties = document.getPropertiesMap();

    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    // A name default is added only if the document has no name property and the default is
    // non-blank; it gets the controls hide.
    if (!properties.containsKey(nameName)
        && StringUtils.isNotBlank(defaultName)) {
      document.addDocumentProperty(nameName, defaultName, "hide",
          PropertyLocator.Position.REPLACE_OR_ADD);
    }

    final String shortDescriptionName = i18n.getText("projectdoc.doctype.common.shortDescription");
    // Unlike the name, a missing short description is always added, even when the default is null
    // or blank, with empty controls; through the hierarchy entry point its value is null.
    if (!properties.containsKey(shortDescriptionName)) {
      document.addDocumentProperty(shortDescriptionName, defaultShortDescription,
          "", PropertyLocator.Position.REPLACE_OR_ADD);
    }
  }

  private Object calcContentPageTitle(final I18NBean i18n, DocumentPropertiesMapper helper) {
    // Also writes the name into the context as a side effect.
    final Object name = helper.putPropertyToContext("projectdoc.doctype.common.name");
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    final String title = helper.getPropertyAsString(titleName);
    // Example: name Foo with title Foo Bar gives Foo Bar; with a blank or missing title the result
    // is Foo, or null when neither is set.
    final Object contentPageTitle =
        StringUtils.isNotBlank(title) ? title : name;

    return contentPageTitle;
  }

  private String calcTemplateKey(final ProjectdocDoctype doctype, final String doctypeName) {
    String templateKey;
    if (doctype != null) {
      // A known doctype always uses its registered module key, even when doctypeName already looks
      // like a full key.
      templateKey = doctype.getModuleKey();
    } else if (doctypeName.indexOf('.') == -1) {
      throw new IllegalArgumentException("Unknown doctype '" + doctypeName
          + "'. If there is no type, try to update the doctype cache "
          + "or specify the full blueprint key. Creating a page based on a blueprint may"
          + " also help to initialize the blueprint manager.");
    } else {
      templateKey = doctypeName;
    }

    return templateKey;
  }

  private void logQueryRequest(final String doctype, final String name,
      final String shortDescription, final String spaceKey,
      final String locationPath) {
    // Only non-blank fields are appended, each on its own indented line; this runs only when debug
    // logging is on and no document was given.
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("Creating projectdoc document:");
    if (StringUtils.isNotBlank(doctype)) {
      buffer.append("\n  doctype=").append(doctype);
    }
    if (StringUtils.isNotBlank(name)) {
      buffer.append("\n  name=").append(name);
    }
    if (StringUtils.isNotBlank(shortDescription)) {
      buffer.append("\n  short-description=").append(shortDescription);
    }
    if (StringUtils.isNotBlank(spaceKey)) {
      buffer.append("\n  space-key=").append(spaceKey);
    }
    if (StringUtils.isNotBlank(locationPath)) {
      buffer.append("\n  location=").append(locationPath);
    }

    LOG.debug(buffer.toString());
  }

}
