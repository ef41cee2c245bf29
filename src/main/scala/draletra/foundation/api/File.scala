/*
 * A file's name and whether it is flagged to be ignored.
 */
package draletra.foundation.api

case class File(name: String, ignored: Boolean)
