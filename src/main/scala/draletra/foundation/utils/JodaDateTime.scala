/*
 * Creates Joda DateTime values from epoch milliseconds with the ISO chronology in the default time
 * zone.
 */
package draletra.foundation.utils

import org.joda.time.DateTime
import org.joda.time.chrono.ISOChronology

object JodaDateTime {
  private val isoChronology = ISOChronology.getInstance

  def apply(instant: Long): DateTime = new DateTime(instant, isoChronology)
}
