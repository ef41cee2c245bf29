/*
 * A marker trait that declares no members.
 */
package draletra.foundation.files

trait FileUtilsBase
