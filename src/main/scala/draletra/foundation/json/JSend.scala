package draletra.foundation.json

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The JSend envelope of a service's answer: success with its data, fail with data on what was
 * wrong with the request, or error with a message and an optional code and data.
 */
sealed trait JSend[+T]

case class Success[T](data: T) extends JSend[T]

case class Fail(data: JsValue) extends JSend[Nothing]

case class Error(message: String, code: Option[Int], data: Option[JsValue]) extends JSend[Nothing]

object JSend {
  // Each error keeps its path from the envelope's root, such as /data for a wrong shape of data
  implicit def reads[T](implicit dataReads: Reads[T]): Reads[JSend[T]] = Reads { json =>
    (__ \ "status").read[String].reads(json).fold[JsResult[JSend[T]]](JsError(_), {
      case "success" => (__ \ "data").read[T].reads(json).map(Success(_))
      case "fail"    => (__ \ "data").read[JsValue].reads(json).map(Fail)
      case "error" =>
        ((__ \ "message").read[String] and (__ \ "code").readNullable[Int] and (__ \ "data").readNullable[JsValue])(
          Error.apply _
        ).reads(json)
      case status => JsError(__ \ "status", s"unknown JSend status: $status")
    })
  }
}
