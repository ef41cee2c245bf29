package draletra.foundation.json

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
  implicit def reads[T](implicit dataReads: Reads[T]): Reads[JSend[T]] = Reads { json =>
    (__ \ "status").read[String].reads(json).flatMap {
      case "success" => (__ \ "data").read[T].reads(json).map(Success(_))
      case "fail"    => (__ \ "data").read[JsValue].reads(json).map(Fail)
      case "error" =>
        for {
          message <- (__ \ "message").read[String].reads(json)
          code    <- (__ \ "code").readNullable[Int].reads(json)
          data    <- (__ \ "data").readNullable[JsValue].reads(json)
        } yield Error(message, code, data)
      case status => JsError(__ \ "status", s"unknown JSend status: $status")
    }
  }
}
