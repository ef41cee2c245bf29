/*
 * Pairs an optional value with an error code and description, built through success or error. The
 * single-argument open chains steps and carries the code forward. The two-argument open and fold
 * branch on the outcome, and an implicit conversion maps responses to the language-level
 * Success/Failure.
 */
package draletra.foundation.api

import draletra.foundation.json.JsonEnumeration
import draletra.foundation.language.Eq._
import draletra.foundation.language.{ Response => LanguageResponse }

object Response {
  def error[A](errorCode: ResponseErrorCode.Value, errorDescription: String): Response[A] = {
    Response[A](None, errorCode, errorDescription)
  }

  def success[A](value: A): Response[A] = {
    Response[A](Some(value))
  }

  import scala.language.implicitConversions

  /**
   * A response without a value becomes Failure even when its code is NoError.
   */
  implicit def responseCompatibility[A](r: Response[A]) = r.open[LanguageResponse[A]](
    (error: Response[A]) => LanguageResponse.Failure(error.errorCode, error.errorDescription)
  )(
    (value: A) => LanguageResponse.Success(value)
  )
}

case class Response[+A](value: Option[A],
                        errorCode: ResponseErrorCode.Value = ResponseErrorCode.NoError,
                        errorDescription: String = "") {

  def hasError: Boolean = {
    errorCode =!= ResponseErrorCode.NoError
  }

  def toResponse[B] = Response[B](value = None, errorCode = errorCode, errorDescription = errorDescription)

  def open[T](error: Response[A] => T)(success: A => T): T = {
    // The success result is rewrapped so the single-argument open can be reused; an absent value
    // sends the value-less copy to error.
    open((value: A) => Response(Some(success(value)))).value.getOrElse(error(toResponse[A]))
  }

  def open[T](success: A => Response[T]): Response[T] = {
    this.value.map(value => success(value)).getOrElse(toResponse[T])
  }

  /**
   * Branches on the code, not the value, so Response(None) reaches success with None.
   */
  def fold[T](error: => T)(success: Option[A] => T): T = {
    if (this.hasError) {
      error
    } else {
      success(this.value)
    }
  }
}

object ResponseErrorCode extends Enumeration with JsonEnumeration {
  val NoError, ServiceError, JsonError, InvalidPermissions, MissingPermissions, MissingSubmodulePermissions,
  GenericError, TokenRevoked, MissingToken, IndexLock, RepositoryError, NotValidRepo, PullRequestNotMergeable,
  BranchError, PluginError, CodeParserError, EngineError, Missing, Fatal, Timeout = Value
}
