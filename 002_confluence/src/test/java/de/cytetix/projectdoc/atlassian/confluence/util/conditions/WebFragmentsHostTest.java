/*
 * Exercises two web fragment parts without a browser, using the host started with the space WF.
 * The CSS transformer is looked up as a plugin module by its key and fed a CSS text written
 * inline. The group condition is built directly from host services, given its parameters through
 * init, and asked whether to display for several users and pages.
 */
package de.cytetix.projectdoc.atlassian.confluence.util.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.GroupManager;

import confluence.host.Host;

import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CSS transformer substitutes the host's variables; the group condition
 * shows document elements to members of its groups only.
 */
class WebFragmentsHostTest
{
  /**
   * Module keys are formed from this prefix, a colon and the module name.
   */
  private static final String CORE = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence";

  private static Host host;

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/WebFragmentsHostTest/WF"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  @Test
  void cssTransformerSubstitutesKnownVariables() throws Exception
  {
    final WebResourceTransformerFactory factory = (WebResourceTransformerFactory) host
        .module(CORE + ":projectdoc-css-variables-transformer");
    // The resource only writes a fixed CSS text to the stream it is given.
    final DownloadableResource css = out -> out.write(
        "a { background: url(@contextPath/x.png); color: @unknown; }"
            .getBytes(StandardCharsets.UTF_8));
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    factory.makeResourceTransformer(new TransformerParameters())
        .transform(new TransformableResource(css), new QueryParams()).streamResource(out);
    // @contextPath is replaced, here by an empty context path, so url(@contextPath/x.png) becomes
    // url(/x.png). A variable the transformer does not know is left as written.
    assertEquals("a { background: url(/x.png); color: @unknown; }",
        out.toString(StandardCharsets.UTF_8.name()));
  }

  @Test
  void groupConditionAnswersForMembersOnly()
  {
    final GroupManager groups = host.service(GroupManager.class);
    final ConfluenceUser alice = user("alice");
    // alice joins only writers; bob and the anonymous caller below belong to no group.
    groups.addMembership(groups.createGroup("writers"), alice);
    final ProjectdocGroupCondition condition = condition();
    // Groups are listed comma-separated with a space after the comma, and membership in any one of
    // them is enough.
    condition.init(Collections.singletonMap("group", "readers, writers"));
    final PageManager pages = host.service(PageManager.class);
    final Page home = pages.getPage("WF", "Home");

    assertTrue(condition.shouldDisplay(new WebInterfaceContext(alice, home)));
    assertFalse(condition.shouldDisplay(new WebInterfaceContext(user("bob"), home)));
    assertFalse(condition.shouldDisplay(new WebInterfaceContext(null, home)));
    // The same member is refused on the page Plain, so the answer depends on the page as well as
    // the user.
    assertFalse(condition.shouldDisplay(
        new WebInterfaceContext(alice, pages.getPage("WF", "Plain"))));
  }

  @Test
  void groupConditionRejectsAnUnknownPermission()
  {
    // An unknown permission value is refused at init with a PluginParseException, not later when
    // the condition is asked.
    assertThrows(PluginParseException.class,
        () -> condition().init(Collections.singletonMap("permission", "fly")));
  }

  private static ProjectdocGroupCondition condition()
  {
    // A new condition for each call, so the init parameters of one test never reach another.
    return new ProjectdocGroupCondition(host.service(PermissionManager.class),
        host.service(GroupManager.class), host.service(ProjectdocMarkerSupport.class),
        host.service(XhtmlContent.class));
  }

  private static ConfluenceUser user(final String name)
  {
    // The user's name also serves as its key, and its mail address is the name at localhost.
    return new ConfluenceUser(name, name, name + "@localhost", new UserKey(name));
  }
}
