/*
 * Times each request from header arrival until the downstream result completes, logs method, URI,
 * duration and status at a level chosen by duration, and adds the duration as a response header.
 */
package draletra.foundation.filters

import draletra.foundation.logging.Logger
import play.api.mvc._

import scala.concurrent.ExecutionContext

class LoggingFilter(implicit executionContext: ExecutionContext) extends EssentialFilter with Logger {

  override def apply(nextFilter: EssentialAction): EssentialAction = new EssentialAction {

    override def apply(requestHeader: RequestHeader) = {

      val startTime = System.currentTimeMillis

      nextFilter(requestHeader).map { result =>
        val time = System.currentTimeMillis - startTime

        // Slower requests are logged at a higher level
        val loggerLevel: String => Unit = {
          // Thresholds are strict, so exactly 5000ms logs at debug and 10001ms at warn.
          if (time > 10000) logger.warn
          else if (time > 5000) logger.info
          else if (time > 1000) logger.debug
          else logger.trace
        }

        loggerLevel(s"${requestHeader.method} ${requestHeader.uri} took ${time}ms and returned ${result.header.status}")

        // Value is whole milliseconds, e.g. "1234".
        result.withHeaders("Request-Time" -> time.toString)
      }
    }
  }
}
