/*
 * Serves three GET endpoints that compute what a client needs before creating a projectdoc page: a
 * resolved title, where the page goes (a parent page, or a space key plus a default parent id),
 * and optionally blueprint identifiers for a doctype. The endpoints check the space and any given
 * parent page against the current user's view permission and answer not-found through
 * addonDescriptor when that fails. Titles are resolved by parentPageHandler against a context map.
 * That map may first receive the team property inherited from a parent page or the space home
 * page. The date used is parsed from selectedDay or is the current date.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.api.ParentPageHandler;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.IncrementService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.model.BlueprintMetadata;
import de.cytetix.projectdoc.atlassian.confluence.webapi.model.PageCreationBaseData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint to support AJS actions.
 */
@Path("/blueprint")
public class BlueprintResource
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(BlueprintResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final BootstrapManager bootstrapManager;
  private final de.cytetix.projectdoc.atlassian.confluence.webapi.tools.AddonDescriptor addonDescriptor;
  private final SpaceManager spaceManager;
  private final ParentPageHandler parentPageHandler;
  /**
   * Used both for view-permission checks and to create the I18NBean handed to property and
   * placeholder helpers.
   */
  private final de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser user;
  /**
   * Supplies the PageManager used to load parent pages by id and is passed into each
   * PropertyFromContextHelper.
   */
  private final ProjectdocDocumentService storeService;
  private final FragmentRendererService fragmentRenderer;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDoctypeService doctypeService;

  // **************************** Initialization ******************************

  public BlueprintResource(final BootstrapManager bootstrapManager,
      final de.cytetix.projectdoc.atlassian.confluence.webapi.tools.AddonDescriptor addonDescriptor,
      final SpaceManager spaceManager,
      final ParentPageHandler parentPageHandler,
      final de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser user,
      final ProjectdocDocumentService storeService,
      final FragmentRendererService fragmentRenderer,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDoctypeService doctypeService)
  {
    this.bootstrapManager = bootstrapManager;
    this.addonDescriptor = addonDescriptor;
    this.spaceManager = spaceManager;
    this.parentPageHandler = parentPageHandler;
    this.user = user;
    this.storeService = storeService;
    this.fragmentRenderer = fragmentRenderer;
    this.spaceAdminCenter = spaceAdminCenter;
    this.doctypeService = doctypeService;
  }

  // ********************************** API ***********************************

  // --- get --------------------------------------------------------------

  /**
   * Calculates the information required to create a document of the given
   * doctype.
   * <p>
   * Currently, an object was not created or modified with this request, so
   * HTTP-Status {@code 201} (created) or {@code 204} (no content) do not apply.
   * As such {@code 200} (ok) fits the GET behavior on success.
   * </p>
   * <p>
   * If the user does not have permission, a 404 should be reported to prevent
   * information from leaking. However, then debugging can get harder.
   * </p>
   * 
   * @param pageTitle the name to use as the page title.
   * @param targetLocation the location the page shall be created.
   * @param defaultParentPageId the identifier of the parent page to use if no
   *          parent page is determined.
   * @return the JSON representation of the page creation data.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{spaceKey}/{doctype}/creation")
  public Response getPageMetadata(@PathParam("spaceKey") final String spaceKey,
      @PathParam("doctype") final String doctype,
      @QueryParam("pageTitle") final String pageTitle,
      @QueryParam("targetLocation") final String targetLocation,
      @QueryParam("defaultParentPageId") final String defaultParentPageId,
      @QueryParam("selectedDay") final String selectedDay,
      @QueryParam("requiresBlueprintId") final boolean requiresBlueprintId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start calculation document creation information.");
    }

    // A missing space and a space the user cannot view produce the same not-found response.
    final Space space = spaceManager.getSpace(spaceKey);
    if (space == null || !user.hasPermissionsToView(space))
    {
      return addonDescriptor.respondWithNotFound();
    }

    // These entries are read by parentPageHandler while it determines the parent; the page title
    // is stored under the doctype name key so the handler sees the requested name.
    final Map<String, Object> context = new HashMap<String, Object>();
    context.put("projectdoc.doctype.common.name", pageTitle);
    context.put("targetLocation", targetLocation);
    context.put("projectdoc.doNotReconfigure", Boolean.TRUE);
    // The page is only built in memory here to carry space and title into the handler, and its
    // title is later overwritten with the resolved one.
    final Page virtualChildPage = new Page();
    virtualChildPage.setSpace(space);
    virtualChildPage.setTitle(pageTitle);
    final Date supposedDate = parseDate(selectedDay);
    // A null result means no parent was determined; the result is then built from the space key
    // and defaultParentPageId instead.
    final Page parentPage = parentPageHandler.handleParentPage(context, doctype,
        space, virtualChildPage, supposedDate);
    // Only a parent that exists but is hidden from the user is rejected.
    if (parentPage != null && !user.hasPermissionsToView(parentPage))
    {
      return addonDescriptor.respondWithNotFound();
    }

    // Without the increment feature or without a parent, the title stays the raw pageTitle. The
    // team is put into the context before resolveTitle so the resolved title can use it.
    if (IncrementService.isFeatureOn() && parentPage != null)
    {
      supplyTeamToContext(context, parentPage);
      final String resolvedPageTitle = parentPageHandler.resolveTitle(context,
          parentPage.getId(), pageTitle, supposedDate);
      virtualChildPage.setTitle(resolvedPageTitle);
    }

    // With requiresBlueprintId set, an unknown doctype throws IllegalArgumentException from
    // calcBlueprintId, and this method does not catch it.
    final PageCreationBaseData result = calcBlueprintId(doctype, space,
        parentPage, defaultParentPageId, requiresBlueprintId, virtualChildPage);

    return Response.ok(result).build();
  }

  /**
   * Chooses the page to inherit the team from: the page with the given id, or, when the id is
   * null, the home page of the space. If neither lookup finds a page, the context is left
   * unchanged.
   */
  private void supplyTeamToContext(final Map<String, Object> context,
      final String spaceKey, final @Nullable Long pageId)
  {
    final Page page;
    if (pageId != null)
    {
      final PageManager pageManager = storeService.getPageManager();
      page = pageManager.getPage(pageId.longValue());
    }
    else
    {
      final Space space = spaceManager.getSpace(spaceKey);
      page = space != null ? space.getHomePage() : null;
    }

    if (page != null)
    {
      supplyTeamToContext(context, page);
    }
  }

  /**
   * Looks the team property up in two ways, starting from the given page. First it uses the
   * rendered, normalized property. Only when that is blank does it fall back to the lookup by key.
   */
  private void supplyTeamToContext(final Map<String, Object> context,
      final Page page)
  {
    final PropertyFromContextHelper propertyFromContext = createPropertyFromContextHelper(page);
    final String plainKeyValue = propertyFromContext
        .getRenderedNormalizedProperty(
            "projectdoc.doctype.common.team", null);
    if (StringUtils.isNotBlank(plainKeyValue))
    {
      // "#none" is an explicit value: it leaves the context without a team and, because it is not
      // blank, also skips the by-key fallback.
      if (!"#none".equals(plainKeyValue))
      {
        context.put("projectdoc.doctype.common.team", plainKeyValue);
      }
    }
    else
    {
      final String value = propertyFromContext
          .getRenderedNormalizedPropertyByKey(
              "projectdoc.doctype.common.team", null);
      if (StringUtils.isNotBlank(value))
      {
        context.put("projectdoc.doctype.common.team", value);
      }
    }
  }

  /**
   * A new helper is built on every call, bound to the console of the page's space and to the
   * current user's i18n, and starts its property search at the given page.
   */
  private PropertyFromContextHelper createPropertyFromContextHelper(
      final Page startingPage)
  {
    final SpaceAdminConsole console = spaceAdminCenter
        .createConsoleFor(startingPage.getSpaceKey());
    final I18NBean i18n = user.createI18n();
    final PropertyFromContextHelper propertyFromContext = new PropertyFromContextHelper(
        spaceAdminCenter, console, storeService, fragmentRenderer, i18n,
        startingPage);
    return propertyFromContext;
  }

  private Date parseDate(final String selectedDate)
  {
    if (StringUtils.isNotBlank(selectedDate))
    {
      // A fresh SimpleDateFormat per call avoids sharing an instance across request threads, since
      // the class is not thread-safe.
      final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      try
      {
        final Date date = format.parse(selectedDate);
        return date;
      }
      catch (final ParseException e)
      {
        // fall back to the current date
      }
    }

    // Blank input and text that does not match year-month-day both end here, so callers always get
    // a non-null date.
    return new Date();
  }

  /**
   * Picks between the two PageCreationBaseData forms. With a parent page, the parent itself is
   * stored; without one, the space key and the caller's defaultParentPageId are stored. The title
   * always comes from virtualChildPage, which may already be resolved.
   */
  private PageCreationBaseData calcBlueprintId(final String doctype,
      final Space space, final Page parentPage,
      final String defaultParentPageId, final boolean requiresBlueprintId,
      final Page virtualChildPage)
  {
    final BlueprintMetadata blueprintMetadata = requiresBlueprintId ? calcBlueprintId(
        space, doctype) : null;
    final PageCreationBaseData result = parentPage != null
        ? new PageCreationBaseData(virtualChildPage.getTitle(), parentPage,
            blueprintMetadata)
        : new PageCreationBaseData(space.getKey(), virtualChildPage.getTitle(),
            defaultParentPageId, blueprintMetadata);
    return result;
  }

  /**
   * Unlike the creation endpoint, this one never asks parentPageHandler for a parent, always
   * computes blueprint metadata, and returns no parent in the result.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{spaceKey}/{doctype}/metadata")
  public Response getBlueprintMetadata(
      @PathParam("spaceKey") final String spaceKey,
      @PathParam("doctype") final String doctype,
      @QueryParam("pageTitle") final String pageTitle,
      @QueryParam("parentPageId") final String parentPageIdString,
      @QueryParam("selectedDay") final String selectedDay)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start calculation document creation information.");
    }

    // Done before the try block, so a parent id that is neither blank, "null" nor numeric raises
    // NumberFormatException from this method uncaught.
    final Long parentPageId = parseId(parentPageIdString);

    final Space space = spaceManager.getSpace(spaceKey);
    if (space == null || !user.hasPermissionsToView(space))
    {
      return addonDescriptor.respondWithNotFound();
    }

    // An id that points to no page is not rejected here; only an existing page the user cannot
    // view is.
    if (parentPageId != null)
    {
      final Page parentPage =
          storeService.getPageManager().getPage(parentPageId.longValue());
      if (parentPage != null && !user.hasPermissionsToView(parentPage))
      {
        return addonDescriptor.respondWithNotFound();
      }
    }

    try
    {
      final Map<String, Object> context = new HashMap<String, Object>();
      supplyTeamToContext(context, spaceKey, parentPageId);
      final Date supposedDate = parseDate(selectedDay);
      // A blank or null title is returned unchanged without calling resolveTitle.
      final String resolvedPageTitle = StringUtils.isNotBlank(pageTitle)
          ? parentPageHandler.resolveTitle(context, parentPageId, pageTitle,
              supposedDate)
          : pageTitle;
      final BlueprintMetadata blueprint = calcBlueprintId(space, doctype);
      final PageCreationBaseData result = new PageCreationBaseData(
          resolvedPageTitle, null, blueprint);
      return Response.ok(result).build();
    }
    catch (final IllegalArgumentException e)
    {
      // Reached for an unknown doctype; the exception message becomes the plain response body with
      // status 404.
      return Response.status(404).entity(e.getMessage()).build();
    }
  }

  /**
   * Both a blank value and the literal text "null" mean no parent id and give null.
   */
  private Long parseId(final String parentPageIdString)
  {
    if (StringUtils.isBlank(parentPageIdString)
        || "null".equals(parentPageIdString))
    {
      return null;
    }

    return Long.parseLong(parentPageIdString);
  }

  /**
   * Derives three identifiers for a doctype. Example: a doctype "d" whose module key is "P:M"
   * gives a template key with plugin "P" and module "d-template", and the item key
   * "P:create-doctype-template-d". The content blueprint id is looked up for that template key in
   * the given space.
   */
  private BlueprintMetadata calcBlueprintId(final Space space,
      final String doctype) throws IllegalArgumentException
  {
    String contentBlueprintId = null;
    String blueprintModuleCompleteKey = null;
    String itemModuleCompleteKey = null;
    final ProjectdocDoctype doctypeInstance = doctypeService.getDoctype(
        doctype);
    if (doctypeInstance != null)
    {
      blueprintModuleCompleteKey = doctypeInstance.getModuleKey();
      // The inner key only splits the doctype's module key to get its plugin key; its module part
      // is discarded.
      final ModuleCompleteKey moduleCompleteKey = new ModuleCompleteKey(
          new ModuleCompleteKey(blueprintModuleCompleteKey).getPluginKey(),
          doctype + "-template");
      itemModuleCompleteKey = moduleCompleteKey.getPluginKey()
          + ":create-doctype-template-" + doctype;

      final ContentBlueprint blueprint = doctypeService
          .fetchContentBlueprint(moduleCompleteKey, space);
      // A missing blueprint still yields metadata, with a null content blueprint id and both
      // module keys filled in.
      contentBlueprintId = blueprint != null ? blueprint.getId().toString()
          : null;

      final BlueprintMetadata result = new BlueprintMetadata(
          contentBlueprintId, blueprintModuleCompleteKey,
          itemModuleCompleteKey);
      return result;
    }
    else
    {
      // Callers map this to a 404 response or let it propagate, depending on the endpoint.
      throw new IllegalArgumentException("Unknown doctype '" + doctype + "'.");
    }
  }

  /**
   * Resolves only a title. The space check applies only when spaceKey is non-blank and the space
   * exists.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/page")
  public Response title(@QueryParam("pageTitle") final String pageTitle,
      @QueryParam("parentPageId") final String parentPageIdString,
      @QueryParam("spaceKey") final String spaceKey,
      @QueryParam("selectedDay") final String selectedDay,
      @QueryParam("resolveProperties") final boolean resolveProperties)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start calculation document creation information.");
    }

    final Long parentPageId = parseId(parentPageIdString);

    if (StringUtils.isNotBlank(spaceKey))
    {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space != null && !user.hasPermissionsToView(space))
      {
        return addonDescriptor.respondWithNotFound();
      }
    }
    if (parentPageId != null)
    {
      final Page parentPage =
          storeService.getPageManager().getPage(parentPageId.longValue());
      if (parentPage != null && !user.hasPermissionsToView(parentPage))
      {
        return addonDescriptor.respondWithNotFound();
      }
    }

    final Map<String, Object> context = new HashMap<String, Object>();
    // The raw string is tested here, not the parsed id. So parentPageId "null" with a space key
    // still inherits the team, from that space's home page, because parentPageId is then null.
    if (StringUtils.isNotBlank(spaceKey)
        && StringUtils.isNotBlank(parentPageIdString))
    {
      supplyTeamToContext(context, spaceKey, parentPageId);
    }
    final Date supposedDate = parseDate(selectedDay);
    // Unlike the metadata endpoint, resolveTitle is called even when pageTitle is blank.
    String resolvedPageTitle = parentPageHandler.resolveTitle(context,
        parentPageId, pageTitle, supposedDate);
    // Placeholders in the title are replaced using the space's template properties. The conversion
    // context is taken from the space home page, so a space without a home page keeps the title as
    // resolved above.
    if (resolveProperties)
    {
      final SpaceAdminConsole console = spaceAdminCenter
          .createConsoleFor(spaceKey);

      final Page homepage = console.getSpace().getHomePage();
      if (homepage != null)
      {
        final ConversionContext conversionContext = CopyConversionContextHelper
            .createFrom(homepage);
        final I18NBean i18n = user.createI18n();
        final TemplatePlaceholderReplacer replacer = new TemplatePlaceholderReplacer(
            bootstrapManager, i18n, conversionContext, fragmentRenderer,
            new TemplatePropertiesAdapter(console));
        resolvedPageTitle = replacer.executeToString(resolvedPageTitle, true);
      }
    }

    // Neither parent nor blueprint data is included; the response carries only the title.
    final PageCreationBaseData result = new PageCreationBaseData(
        resolvedPageTitle, null, null);
    return Response.ok(result).build();
  }

  // -------------------------------------------------------------------------
}
