/*
 * Repeats a function forever, feeding each result into the next call. Each implicit wrapper turns
 * a plain or future-returning function into an eval step that yields a Future, and loopWithValue
 * chains these steps through flatMap. A failed step is replaced by the error handler's future,
 * whose value becomes the next input. A nonzero delay waits on Promise.scheduleTimeout's shared
 * timer between steps. The returned future never succeeds; it fails only when the handler's future
 * fails.
 */
package draletra.foundation.utils

import akka.actor.ActorSystem

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

trait Loops {

  /**
   * This is the default handler for the Unit loops. It swallows every error, so such a loop keeps
   * running.
   */
  lazy val IgnoreError: Throwable => Unit = _ => ()

  lazy val IgnoreErrorAsync: Throwable => Future[Unit] = _ => Future.successful(())

  sealed abstract class AsyncF[A] {
    private[Loops] def eval: A => Future[A]
  }

  sealed trait LoopAble[A] {
    self: AsyncF[A] =>
    def loop(initVal: A, delay: Duration, onError: Throwable => Future[A])(
      implicit actorSystem: ActorSystem
    ): Future[A] = {
      // The handler ignores the value that failed and only sees the error.
      loopWithValue(initVal, delay, (_: A) => onError)(actorSystem.dispatcher)
    }

    // Evaluates repeatedly, feeding each result into the next iteration after the given delay
    def loopWithValue(initVal: A, delay: Duration, onError: A => Throwable => Future[A])(
      implicit ec: ExecutionContext
    ): Future[A] = {
      import Promise.scheduleTimeout
      // The failed input is handed to onError. For example, the InputAsOutput default makes the
      // next step retry that same value.
      val f = eval(initVal).recoverWith { case x => onError(initVal)(x) }
      val delayed = delay match {
        // A zero delay skips the timer, so the next step is chained directly.
        case duration if Duration.Zero == duration => f
        case duration => f.flatMap(scheduleTimeout(_, duration))
      }
      // The recursion has no exit.
      delayed.flatMap(loopWithValue(_, delay, onError))
    }
  }

  implicit final class InputAsOutput[A](f: A => A)(implicit actorSystem: ActorSystem) extends AsyncF[A] with LoopAble[A] {

    override private[Loops] def eval: (A) => Future[A] = {
      v =>
        // Try turns an exception thrown by f into a failed future, so onError receives it.
        Future.fromTry(Try(f(v)))
    }

    def loop(initVal: A, delay: Duration = Duration.Zero)(implicit actorSystem: ActorSystem): Future[A] = {
      loopWithValue(initVal, delay, (previousValue: A) => (_: Throwable) => Future.successful(previousValue))(
        actorSystem.dispatcher
      )
    }
  }

  implicit final class InputAsOutputAsync[A](f: A => Future[A])(implicit actorSystem: ActorSystem)
      extends AsyncF[A]
      with LoopAble[A] {

    override private[Loops] def eval: (A) => Future[A] = {
      v =>
        // Try catches f throwing before it returns a future, and flatten merges in the failure of
        // the future f returns.
        Future.fromTry(Try(f(v))).flatten
    }

    def loop(initVal: A, delay: Duration = Duration.Zero)(implicit actorSystem: ActorSystem): Future[A] = {
      loopWithValue(initVal, delay, (previousValue: A) => (_: Throwable) => Future.successful(previousValue))(
        actorSystem.dispatcher
      )
    }
  }

  implicit final class InputIgnore[A](f: () => A)(implicit actorSystem: ActorSystem) extends AsyncF[Unit] with LoopAble[Unit] {

    private[Loops] override def eval: (Unit) => Future[Unit] = {
      _ =>
        Future.fromTry(Try(f()).map(_ => ()))
    }

    def loop(delay: Duration = Duration.Zero, onError: Throwable => Unit = IgnoreError): Future[Unit] = {
      // If onError throws, the Try yields a failed future, and that failure ends the loop.
      loopWithValue((), delay, (_: Unit) => (throwable: Throwable) => Future.fromTry(Try(onError(throwable))))(
        actorSystem.dispatcher
      )
    }
  }

  implicit final class InputIgnoreAsync[A](f: () => Future[A])(implicit actorSystem: ActorSystem)
      extends AsyncF[Unit]
      with LoopAble[Unit] {

    private[Loops] override def eval: (Unit) => Future[Unit] = {
      _ =>
        // The value f produces is discarded, and only completion or failure matters.
        Future.fromTry(Try(f())).flatten.map(_ => ())(actorSystem.dispatcher)
    }

    def loop(delay: Duration = Duration.Zero, onError: Throwable => Unit = IgnoreError): Future[Unit] = {
      loopWithValue((), delay, (_: Unit) => (throwable: Throwable) => Future.fromTry(Try(onError(throwable))))(
        actorSystem.dispatcher
      )
    }
  }
}

object Loops extends Loops
