/*
 * Runs functions asynchronously with errors turned into fallback values, delays each result with a
 * scheduler timer, and chains both into an endless loop where each step's output feeds the next
 * step, one interval apart.
 */
package draletra.foundation.utils

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future, Promise => ScalaPromise}
import scala.util.Try

object AsyncUtils {

  /**
   * Exceptions from f become onError's value, so the returned future fails only if onError itself
   * throws.
   */
  def toSafeAsync[A, B](f: A => B)(onError: Throwable => B)(implicit executionContext: ExecutionContext): A => Future[B] = {
    a =>
      Future(f(a)).recover {
        case exn: Throwable => onError(exn)
      }
  }

  // Completes the returned future only after the given delay has passed since f's result was ready
  def toDelayed[A, B](f: A => Future[B], delay: Duration)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): A => Future[B] = {
    f.andThen {
      _.flatMap { value =>
        val p = ScalaPromise[B]()

        // Sub-millisecond parts of delay are dropped: 1.5 ms waits 1 ms.
        actorSystem.scheduler.scheduleOnce(FiniteDuration(delay.toMillis, TimeUnit.MILLISECONDS)) {
          p.complete(Try(value))
        }

        p.future
      }
    }
  }

  /**
   * The default onError replaces a failed step's result with the starting value a.
   */
  def toSafeAsyncLoop[A](f: A => A, a: A, interval: Duration)(onError: Throwable => A = { _: Throwable => a })(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): () => Future[A] = {
    def loop(in: A): Future[A] = {
      // No step ends the recursion, so the returned future never completes.
      toDelayed(toSafeAsync(f)(onError), interval)(actorSystem, executionContext)(in).flatMap(loop(_))
    }
    () => loop(a)
  }

  def toSafeAsyncLoop(f: () => Unit, interval: Duration)(onError: Throwable => Unit)(implicit actorSystem: ActorSystem, executionContext: ExecutionContext): () => Future[Unit] = {
    toSafeAsyncLoop((_: Unit) => f(), (), interval)(onError)
  }

}
