/*
 * Filters file names or File records down to those whose name ends with one of a language's
 * extensions; File records flagged ignored are dropped first.
 */
package draletra.foundation.files

import draletra.foundation.api.{Language, File}

object FileUtils extends FileUtilsBase {

  def filterFilenames(filenames: Seq[String], language: Language): Seq[String] = {
    filenames.filter(file => language.extensions.exists(file.endsWith))
  }

  def filterFiles(allFiles: Seq[File], language: Option[Language]): Seq[File] = {
    val notIgnored = allFiles.filterNot(_.ignored)
    // With language None every non-ignored file is kept; a language with no extensions keeps
    // nothing, since exists on an empty list is false.
    notIgnored.filter(file => language.isEmpty || language.get.extensions.exists(ext => file.name.endsWith(ext)))
  }
}
