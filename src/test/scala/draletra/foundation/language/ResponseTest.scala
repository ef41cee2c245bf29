/*
 * Exercises language.Response, a Success or a Failure with an ErrorCode and a message. The tests
 * build it from Try, Option, Either and thrown exceptions, and check that for-comprehensions and
 * filter stop at the first Failure. They also cover folds, the error hooks, and the implicit
 * conversions that turn Options, collections and Futures of Responses inside out. The Future cases
 * run on the global execution context and wait at most five seconds each.
 */
package draletra.foundation.language

import draletra.foundation.language.Response._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class ResponseTest {

  private def await[A](future: Future[A]): A = Await.result(future, 5.seconds)

  @Test def buildsFromEachSource(): Unit = {
    assertEquals(Success(1), Response.success(1))
    // Note the argument order: message first, code second.
    assertEquals(Failure(ErrorCode.Missing, "no"), Response.error[Int]("no", ErrorCode.Missing))
    assertEquals(Success(1), Response.fromTry(Try(1)))
    // A thrown exception becomes a GenericError carrying the exception's message.
    assertEquals(Failure(ErrorCode.GenericError, "boom"), Response.fromTry(Try(throw new RuntimeException("boom"))))
    assertEquals(Success(1), Response.fromOption(Some(1), "none"))
    assertEquals(Failure(error = "none"), Response.fromOption(None, "none"))
    assertEquals(Success(1), Response.fromEither(Right(1)))
    assertEquals(Failure(error = "left"), Response.fromEither(Left("left")))
    // maybe takes its argument by name, so the throw is caught inside it and becomes a Failure.
    assertEquals(Failure(error = "thrown"), Response.maybe(throw new IllegalStateException("thrown")))
  }

  @Test def forComprehensionsStopAtTheFirstFailure(): Unit = {
    var reached = false
    val sum = for {
      a <- Response.success(1)
      b <- Response.error[Int]("first", ErrorCode.Missing)
      // The side effect shows whether this generator is ever evaluated.
      c <- { reached = true; Response.error[Int]("second") }
    } yield a + b + c
    // The first Failure is kept unchanged, and later generators are not run.
    assertEquals(Failure(ErrorCode.Missing, "first"), sum)
    assertFalse(reached)
    assertEquals(Success(3), for (a <- Response.success(1); b <- Response.success(2)) yield a + b)
    // filter turns a Success that fails the predicate into a Failure with this fixed message.
    assertEquals(Failure(error = "predicate does not hold"), Response.success(1).filter(_ > 1))
    // A Failure passes through filter untouched, keeping its code and message.
    assertEquals(Failure(ErrorCode.Fatal, "kept"), Response.error[Int]("kept", ErrorCode.Fatal).filter(_ => false))
  }

  @Test def foldsAndHandlesErrors(): Unit = {
    val failure = Response.error[Int]("broken", ErrorCode.Fatal)
    assertEquals(2, Response.success(1).fold(0)(_ + 1))
    assertEquals(0, failure.fold(0)(_ + 1))
    // fold also accepts a handler that takes the code and the message, or one that takes the
    // Failure itself.
    assertEquals("Fatal broken", failure.fold((code: ErrorCode, error: Error) => s"$code $error")(_.toString))
    assertEquals("broken", failure.fold((f: Failure) => f.error)(_.toString))
    assertTrue(failure.isEmpty)
    assertFalse(Response.success(1).isEmpty)
    // withError replaces only the message and leaves a Success alone.
    assertEquals(Failure(ErrorCode.Fatal, "renamed"), failure.withError("renamed"))
    assertEquals(Success(1), Response.success(1).withError("renamed"))

    var handled = List.empty[String]
    Response.success(1).onError(f => handled ::= f.error)
    // onError returns the same instance, not a copy.
    assertSame(failure, failure.onError(f => handled ::= f.error))
    failure.logError("logged", message => handled ::= message)
    // handled is built by prepending, so index 1 holds onError's message and the head holds
    // logError's.
    assertEquals("broken", handled(1))
    assertTrue(handled.head.contains("logged") && handled.head.contains("errorCode: Fatal"))

    assertEquals(Some(1), Response.success(1).toOption)
    // A Success holding null converts to None, not Some(null).
    assertEquals(None, Response.success[String](null).toOption)
    assertEquals(None, failure.toOption)
  }

  @Test def transformsOptionsCollectionsAndFutures(): Unit = {
    assertEquals(Success(None), Option.empty[Response[Int]]: Response[Option[Int]])
    assertEquals(Success(Some(1)), Some(Response.success(1)): Response[Option[Int]])
    assertEquals(Failure(error = "x"), Some(Response.error[Int]("x")): Response[Option[Int]])

    assertEquals(Success(List(1, 2)), List(Response.success(1), Response.success(2)): Response[List[Int]])
    val vector: Response[Vector[Int]] = Vector(Response.success(1), Response.error[Int]("a"), Response.error[Int]("b"))
    // Sequencing keeps the first Failure in collection order, "a" and not "b".
    assertEquals(Failure(error = "a"), vector)
    val empty: Response[List[Int]] = Nil
    // An empty collection becomes a Success of an empty collection.
    assertEquals(Success(Nil), empty)

    assertEquals(Success(1), await(Response.success(Future.successful(1)): Future[Response[Int]]))
    // A Failure over a Future becomes a Future of that same Failure.
    assertEquals(Failure(error = "f"), await(Response.error[Future[Int]]("f"): Future[Response[Int]]))
    val futures = List(Future(Response.success(1)), Future(Response.error[Int]("g")), Future(Response.error[Int]("h")))
    // The Futures are sequenced into one Future, whose Failure is the first in list order.
    assertEquals(Failure(error = "g"), await(futures: Future[Response[List[Int]]]))
  }

  @Test def futureResponsesChainInForComprehensions(): Unit = {
    val sum: Future[Response[Int]] = for {
      // toFutureR wraps a Future[Response] so a for-comprehension can bind the inner value
      // directly.
      a <- Future(Response.success(1)).toFutureR
      b <- Future(Response.success(2)).toFutureR
    } yield a + b
    assertEquals(Success(3), await(sum))

    var reached = false
    val failed: Future[Response[Int]] = for {
      a <- Future(Response.error[Int]("first")).toFutureR
      b <- { reached = true; Future(Response.success(2)).toFutureR }
    } yield a + b
    assertEquals(Failure(error = "first"), await(failed))
    // After a Failure the later step is never built.
    assertFalse(reached)

    val rejected: Future[Response[Int]] = Future(Response.success(1)).toFutureR.filter(_ > 1)
    // filter on the wrapper gives the same fixed message as filter on a plain Response.
    assertEquals(Failure(error = "predicate does not hold"), await(rejected))
  }
}
