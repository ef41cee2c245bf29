/*
 * Checks FileUtils' filters by language on plain names and on File records. It also checks that
 * FileSystemProvider's withRandomDirectory returns the block's result and then deletes the
 * directory with all the files nested in it.
 */
package draletra.foundation.files

import java.io.{File => JFile}
import java.nio.file.Files

import draletra.foundation.api.{File, Language}
import org.junit.Assert._
import org.junit.Test

class FilesTest {

  private val scala = Language(Seq(".scala", ".sc"))

  @Test def filtersNamesAndFilesByLanguage(): Unit = {
    // Input order is kept, and a bare "scala" with no dot is dropped.
    assertEquals(Seq("A.scala", "b.sc"), FileUtils.filterFilenames(Seq("A.scala", "B.java", "b.sc", "scala"), scala))

    val files = Seq(File("A.scala", ignored = false), File("B.scala", ignored = true), File("C.java", ignored = false))
    // With a language, both ignored files and files with other extensions are dropped.
    assertEquals(Seq(File("A.scala", ignored = false)), FileUtils.filterFiles(files, Some(scala)))
    // Without a language, only the ignored flag filters.
    assertEquals(Seq(File("A.scala", ignored = false), File("C.java", ignored = false)), FileUtils.filterFiles(files, None))
  }

  @Test def randomDirectoryIsRemovedWithWhatItHolds(): Unit = {
    // Captures the directory so that its removal can be checked after the block.
    var used: JFile = null
    val result = new FileSystemProvider(true, "").withRandomDirectory { directory =>
      used = directory
      val nested = new JFile(directory, "a/b")
      assertTrue(nested.mkdirs())
      Files.write(new JFile(nested, "c.txt").toPath, "text".getBytes)
      Files.write(new JFile(directory, "d.txt").toPath, "text".getBytes)
      directory.isDirectory
    }
    assertTrue(result)
    assertFalse(used.exists)
  }
}
