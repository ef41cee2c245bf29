package draletra.foundation.utils

import java.util.concurrent.TimeUnit
import java.util.{Timer, TimerTask}

import akka.actor.ActorSystem

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future, Promise => ScalaPromise}
import scala.util.Try

object Promise {

  def timeout[A](message: => A, duration: Duration)(
    implicit ec: ExecutionContext,
    actorSystem: ActorSystem
  ): Future[A] =
    Promise.timeout(message, duration.toMillis)

  /**
    * Returns a future that will be completed with the `message` after `duration`
    */
  def timeout[A](
    message: => A,
    duration: Long,
    unit: TimeUnit = TimeUnit.MILLISECONDS
  )(implicit ec: ExecutionContext, actorSystem: ActorSystem): Future[A] = {

    val p = ScalaPromise[A]

    actorSystem.scheduler.scheduleOnce(FiniteDuration(duration, unit)) {
      // Try turns an exception from message into a failed future rather than an error inside the
      // scheduler task.
      p.complete(Try(message))
      ()
    }

    p.future
  }

  def scheduleTimeout[A](message: => A, duration: Duration): Future[A] =
    Promise.scheduleTimeout(message, duration.toMillis)

  /**
   * All callers share this timer's single daemon thread, so tasks run one after another and the
   * timer never keeps the JVM from exiting.
   */
  private val sharedTimer = new Timer(true)

  /**
    * Uses a single timer instance to schedule the promises.
    *
    * Do not use this for tasks that take a long time in the timer thread
    */
  def scheduleTimeout[A](
    message: => A,
    duration: Long,
    unit: TimeUnit = TimeUnit.MILLISECONDS
  ): Future[A] = {

    val p = ScalaPromise[A]

    val timerTask = new TimerTask() {
      def run(): Unit = {
        // message runs on the shared timer thread. Try keeps its exception from escaping run,
        // which would cancel the Timer for every caller.
        p.complete(Try(message))
        ()
      }
    }

    sharedTimer.schedule(timerTask, FiniteDuration(duration, unit).toMillis)

    p.future
  }

}
