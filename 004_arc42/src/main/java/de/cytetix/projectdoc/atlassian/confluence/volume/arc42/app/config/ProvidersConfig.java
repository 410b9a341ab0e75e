/*
 * Builds the blueprint context providers of this plug-in as Spring beans. Every bean method takes
 * a ContextProviderSupportService, which Spring resolves from the bean imported through
 * ProjectdocComponentImports. The method passes it unchanged to the provider's constructor, so all
 * providers share that one support object. No provider gets any other setting here: this class
 * only creates the providers and fixes their bean names. Adding a section means adding a provider
 * class and a matching bean method.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.ProjectDocSwadContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionBuildingBlockViewContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionConceptsContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionConstraintsContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionContextContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionDeploymentViewContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionDesignDecisionsContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionGlossaryContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionIntroductionContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionOverviewContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionQualityScenariosContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionRuntimeViewContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionSolutionStrategyContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider.ProjectDocSwadSectionTechnicalRisksContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.subspace.SubspaceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration to get references to the components implemented by this
 * plug-in.
 */
@Configuration
@Import({ConfluenceComponentImports.class, ProjectdocComponentImports.class})
public class ProvidersConfig
{
  // Created from the shared support service like the arc42 providers below; how it behaves is
  // defined in SubspaceContextProvider itself.
  @Bean
  public SubspaceContextProvider subspaceContextProvider(
      final ContextProviderSupportService support)
  {
    return new SubspaceContextProvider(support);
  }

  // Built from the same support service; its bean name is projectDocSwadContextProvider, taken
  // from the method name.
  @Bean
  public ProjectDocSwadContextProvider projectDocSwadContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadContextProvider(support);
  }

  // Spring names each bean after its method, so this one is
  // projectDocSwadSectionIntroductionContextProvider, with a lower-case first letter.
  @Bean
  public ProjectDocSwadSectionIntroductionContextProvider projectDocSwadSectionIntroductionContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionIntroductionContextProvider(support);
  }

  // From here on the method names start with an upper-case letter, and Spring uses them as
  // written, for example ProjectDocSwadSectionConstraintsContextProvider. Any lookup by bean name
  // must match that exact case, and renaming a method changes the bean name.
  @Bean
  public ProjectDocSwadSectionConstraintsContextProvider ProjectDocSwadSectionConstraintsContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionConstraintsContextProvider(support);
  }

  // Its calcShortKey returns arc42-swad-section-context-template whatever blueprint context is
  // passed.
  @Bean
  public ProjectDocSwadSectionContextContextProvider ProjectDocSwadSectionContextContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionContextContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionSolutionStrategyContextProvider ProjectDocSwadSectionSolutionStrategyContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionSolutionStrategyContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionBuildingBlockViewContextProvider ProjectDocSwadSectionBuildingBlockViewContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionBuildingBlockViewContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionRuntimeViewContextProvider ProjectDocSwadSectionRuntimeViewContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionRuntimeViewContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionDeploymentViewContextProvider ProjectDocSwadSectionDeploymentViewContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionDeploymentViewContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionConceptsContextProvider ProjectDocSwadSectionConceptsContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionConceptsContextProvider(support);
  }

  // Wired the same way as its neighbours; only the class being constructed differs.
  @Bean
  public ProjectDocSwadSectionDesignDecisionsContextProvider ProjectDocSwadSectionDesignDecisionsContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionDesignDecisionsContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionQualityScenariosContextProvider ProjectDocSwadSectionQualityScenariosContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionQualityScenariosContextProvider(support);
  }

  // Under the default singleton scope Spring calls each bean method once, so one technical-risks
  // provider instance serves every use of the blueprint.
  @Bean
  public ProjectDocSwadSectionTechnicalRisksContextProvider ProjectDocSwadSectionTechnicalRisksContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionTechnicalRisksContextProvider(support);
  }

  @Bean
  public ProjectDocSwadSectionGlossaryContextProvider ProjectDocSwadSectionGlossaryContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionGlossaryContextProvider(support);
  }

  // Of the section providers shown, this is the one that keeps the inherited isSwadSection and
  // only delegates updateBlueprintContext to its superclass.
  @Bean
  public ProjectDocSwadSectionOverviewContextProvider ProjectDocSwadSectionOverviewContextProvider(
      final ContextProviderSupportService support)
  {
    return new ProjectDocSwadSectionOverviewContextProvider(support);
  }
}
