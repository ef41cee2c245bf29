/*
 * Represents a result as either a Success holding a value or a Failure carrying an error code and
 * message. map, flatMap and fold let results chain in for-comprehensions, stopping at the first
 * Failure. The companion builds responses from Try, Option and Either. Its mixed-in implicits turn
 * an Option, collection or Future of responses inside out. FutureResponse wraps
 * Future[Response[A]] so one for-comprehension threads both layers.
 */
package draletra.foundation.language

import draletra.foundation.api.ResponseErrorCode
import draletra.foundation.logging.Logger

import scala.collection.TraversableOnce
import scala.collection.generic.CanBuildFrom
import scala.concurrent.{ExecutionContext, Future}
import scala.language.{higherKinds, implicitConversions}
import scala.util.{Failure => TryFailure, Success => TrySuccess, Try}

sealed trait Response[+A] extends Product with Serializable with Logger {
  import Response._

  def isEmpty: Boolean = fold(ifEmpty = true)(_ => false)

  def map[B](f: A => B): Response[B] = flatMap(a => Success(f(a)))

  /**
   * The type ascription on the lambda selects the Failure-taking overload; the by-name ifEmpty is
   * evaluated only when this is a Failure.
   */
  def fold[B](ifEmpty: => B)(f: A => B): B = fold((_: Failure) => ifEmpty)(f)

  def fold[B](ifEmpty: (ErrorCode, Error) => B)(f: A => B): B = {
    this match {
      case Success(a) => f(a)
      case Failure(code, error) => ifEmpty(code, error)
    }
  }

  def fold[B](ifEmpty: Failure => B)(f: A => B): B = {
    this match {
      case Success(a) => f(a)
      case f: Failure => ifEmpty(f)
    }
  }

  def flatMap[B](f: A => Response[B]): Response[B] = this match {
    case s: Success[A] => f(s.value)
    case f: Failure => f
  }

  /**
   * A Failure passes through unchanged; a Success whose value fails p becomes a GenericError
   * Failure, so the value is lost.
   */
  def filter(p: A => Boolean): Response[A] = fold(this) { a =>
    if (p(a)) this else Failure(error = "predicate does not hold")
  }

  /**
   * Only the message is replaced; the Failure keeps its code, and a Success is returned as is.
   */
  def withError(errorMsg: Error): Response[A] = this.fold[Response[A]]((failure: Failure) => failure.copy(error = errorMsg)) {
    _ => this
  }

  /**
   * The handler runs only for a Failure and only for its side effect; its result is discarded and
   * this is returned unchanged, so calls can be chained.
   */
  def onError[B](ifEmpty: Failure => B): Response[A] = {
    Option(this).collect {
      case f: Failure => ifEmpty(f)
    }
    this
  }

  /**
   * For a Failure the logged text spans several lines: msg, then "errorCode: " with the code, then
   * the error text.
   */
  def logError(msg: String = "Response is a failure", logger: String => Unit = defaultLogger): Response[A] = {
    onError { failure =>
      val msgWithError =
        s"""
           |$msg
           |errorCode: ${failure.code}
           |${failure.error}
           |""".stripMargin

      logger(msgWithError)
    }
  }

  private def defaultLogger(msg: String) = logger.error(msg)

  /**
   * Option(a) maps a Success(null) to None.
   */
  def toOption: Option[A] = fold(ifEmpty = Option.empty[A])(a => Option(a))
}

object Response extends ResponseTransformers with FutureResponseMonadTransformer with Serializable {
  type Error = String
  type ErrorCode = ResponseErrorCode.Value
  val ErrorCode = ResponseErrorCode

  case class Success[A](value: A) extends Response[A]

  case class Failure(code: ErrorCode = ErrorCode.GenericError, error: Error) extends Response[Nothing]

  def error[A](errorDescription: String, errorCode: ErrorCode = ErrorCode.GenericError): Response[A] =
    Response.Failure(errorCode, errorDescription)

  def success[A](value: A): Response[A] =
    Response.Success(value)

  def fromTry[A](block: Try[A]): Response[A] = block match {
    // The exception's message becomes the error text under GenericError.
    case TryFailure(e) => Response.Failure(error = e.getMessage)
    case TrySuccess(a) => Response.Success(a)
  }

  def fromOption[A](block: Option[A], error: Response.Error): Response[A] = block match {
    case Some(a) => Response.Success(a)
    case _ => Response.Failure(error = error)
  }

  def fromEither[A](block: Either[Error, A]): Response[A] = block match {
    case Right(a) => Response.Success(a)
    case Left(e) => Response.Failure(error = e)
  }

  def maybe[A](block: => A): Response[A] = fromTry(Try(block))
}

trait ResponseTransformers extends ResponseTransformersLowPriority {
  /**
   * None becomes Success(None), so a missing optional value is not an error; Some(Failure) is
   * passed on unchanged.
   */
  implicit def unfurlOption[T](option: Option[Response[T]]): Response[Option[T]] = {
    option.fold[Response[Option[T]]](ifEmpty = Response.Success[Option[T]](None)) {
      case Response.Success(a) => Response.Success(Option(a))
      case failure: Response.Failure => failure
    }
  }

  implicit def unfurlSequence[T, M[X] <: TraversableOnce[X]]
  (in: M[Response[T]])(implicit cbf: CanBuildFrom[M[Response[T]], T, M[T]]): Response[M[T]] = {
    // A mutable builder from cbf is threaded through the fold and appended to in place. Once a
    // Failure is met, flatMap keeps returning it, so List(Success(1), Failure(c, "x"), Success(3))
    // yields Failure(c, "x").
    in.foldLeft(Response.success(cbf(in))) {
      (rr, ra) =>
        for (r <- rr; a <- ra) yield r += a
    }.map(_.result())
  }

  implicit def unfurlFuture[T](response: Response[Future[T]])
                              (implicit executor: ExecutionContext): Future[Response[T]] = {
    response match {
      // A Failure becomes an already completed future; if the inner future fails, the result is a
      // failed Future rather than a Failure.
      case Response.Success(future) => future.map(Response.Success.apply)
      case failure: Response.Failure => Future.successful(failure)
    }
  }

  implicit def unfurlFutures[T](in: List[Future[Response[T]]])
                               (implicit executor: ExecutionContext): Future[Response[List[T]]] = {
    // A failed future fails the whole result; otherwise the first Failure among the responses
    // wins.
    Future.sequence(in).map(Response.unfurlSequence(_))
  }
}

trait FutureResponseMonadTransformer {

  implicit def futureResponseToFuture[A](fr: FutureResponse[A]): Future[Response[A]] = fr.value

  implicit class FutureR[+A](fr: Future[Response[A]]) {
    def toFutureR = FutureResponse(fr)
  }

}

final case class FutureResponse[+A](value: Future[Response[A]]) extends AnyVal {

  import Response._

  def flatMap[B](f: A => FutureResponse[B])(implicit executor: ExecutionContext): FutureResponse[B] = {
    new FutureResponse(value.flatMap {
      // The next step runs only after a Success; a Failure short-circuits as a completed future.
      case sa: Success[A] => f(sa.value).value
      case fa: Failure => Future.successful(fa)
    })
  }

  def filter(p: A => Boolean)(implicit executor: ExecutionContext): FutureResponse[A] = {
    new FutureResponse(value.map {
      _.filter(p)
    })
  }

  def map[B](f: A => B)(implicit ec: ExecutionContext): FutureResponse[B] = {
    new FutureResponse(value.map {
      _.map(f)
    })
  }
}
