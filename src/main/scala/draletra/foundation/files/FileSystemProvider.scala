package draletra.foundation.files

import java.io.File
import java.nio.file.Files

class FileSystemProvider(protected val initialized: Boolean, protected val repositoryLocation: String)
  extends FileSystemProviderBase with FileSystemProviderImpl {

  def withRandomDirectory[A](block: File => A): A = {

    val randomDir = Files.createTempDirectory("draletra-").toFile
    // The directory is deleted once block returns or throws, so block must be done with it by then.
    try block(randomDir) finally removeDirectories(List(randomDir))
  }
}
