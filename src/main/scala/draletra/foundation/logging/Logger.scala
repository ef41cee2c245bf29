package draletra.foundation.logging

import org.slf4j.LoggerFactory

/**
 * Gives each class its own slf4j logger. The logger is transient and made on first use, so a
 * serialized instance carries none and gets a fresh one after it is read back.
 */
trait Logger {
  @transient protected lazy val logger: org.slf4j.Logger = LoggerFactory.getLogger(getClass)
}
