package draletra.foundation.json

import play.api.libs.json.{Format, Json}

/**
 * Writes each value of the enumeration as its name and reads it back from that name.
 */
trait JsonEnumeration {
  self: Enumeration =>

  implicit val format: Format[Value] = Json.formatEnum[this.type](this)
}
