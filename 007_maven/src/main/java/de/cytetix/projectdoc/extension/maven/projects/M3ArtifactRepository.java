package de.cytetix.projectdoc.extension.maven.projects;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;

/**
 * The class {@link M3ArtifactRepository} is a customization of an artifact
 * repository configured by the settings.xml in the users home directory.
 */
class M3ArtifactRepository extends DefaultArtifactRepository
{
 /**
  * Generated Serial UID.
  */
 private static final long serialVersionUID = 1L;

 /**
  * Remote repository built from a repository entry of an active settings profile.
  */
 M3ArtifactRepository(String id, String url, ArtifactRepositoryLayout layout,
     ArtifactRepositoryPolicy snapshots, ArtifactRepositoryPolicy releases)
 {
   super(id, url, layout, snapshots, releases);
 }

 /**
  * Always reports unique versions, whatever the policies say.
  */
 @Override
 public boolean isUniqueVersion()
 {
   return true;
 }
}
