package draletra.foundation.files

import java.io.File
import java.nio.file.{Files, Path}
import java.util.Comparator

trait FileSystemProviderImpl extends FileSystemProviderBase {

  // Deletes each directory with everything under it, deepest paths first; links are not followed
  override def removeDirectories(directories: List[File]): Unit = {
    directories.foreach { directory =>
      val paths = Files.walk(directory.toPath)
      try paths.sorted(Comparator.reverseOrder[Path]()).forEach(path => Files.delete(path))
      finally paths.close()
    }
  }
}
