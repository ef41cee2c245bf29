/*
 * A language given by its file extensions, each with its leading dot.
 */
package draletra.foundation.api

case class Language(extensions: Seq[String])
