/*
 * Declares how to remove a list of directories together with their contents.
 */
package draletra.foundation.files

import java.io.File

trait FileSystemProviderBase {
  def removeDirectories(directories: List[File]): Unit
}
