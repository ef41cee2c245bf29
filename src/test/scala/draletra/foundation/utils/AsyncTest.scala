/*
 * Exercises AsyncUtils, the Loops syntax, Promise and JodaDateTime on an actor system whose
 * dispatcher runs the Futures. Loop steps push each input into a blocking queue, and firstSeen
 * drains that queue with a five-second limit per value, so a loop that stops early fails the test
 * instead of hanging it. Timing checks go through notBefore, which allows one scheduler tick of
 * slack.
 */
package draletra.foundation.utils

import java.util.concurrent.LinkedBlockingQueue

import akka.actor.ActorSystem
import org.joda.time.chrono.ISOChronology
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

class AsyncTest {

  private implicit val actorSystem: ActorSystem = ActorSystem("test")
  private implicit val executionContext: ExecutionContext = actorSystem.dispatcher

  /**
   * JUnit creates a new instance, and so a new actor system, for each test, and this shuts each
   * one down, waiting up to ten seconds.
   */
  @After def stop(): Unit = Await.ready(actorSystem.terminate(), 10.seconds)

  private def await[A](future: Future[A]): A = Await.result(future, 5.seconds)

  // Akka's scheduler fires on its 10 ms ticks, so it may be up to one tick early
  private def notBefore[A](delay: FiniteDuration)(block: => A): A = {
    val start = System.nanoTime
    val result = block
    // For example, a delay of 100 ms passes at 90 ms or more.
    assertTrue(System.nanoTime - start >= (delay - 10.millis).toNanos)
    result
  }

  // The first n values that a loop hands to its step
  private def firstSeen[A](queue: LinkedBlockingQueue[A], n: Int): List[A] =
    // poll returns null after five seconds with nothing queued, and Option turns that into the
    // failure.
    List.fill(n)(Option(queue.poll(5, SECONDS)).getOrElse(throw new AssertionError("loop stopped")))

  /**
   * Waits for the future, then takes its exception's message; throws if the future succeeded.
   */
  private def failureMessage(future: Future[_]): String = Await.ready(future, 5.seconds).value.get.failed.get.getMessage

  @Test def asyncUtilsRunDelayAndLoop(): Unit = {
    // The handler maps any exception, here the one from parsing "four", to -1.
    val safe = AsyncUtils.toSafeAsync((s: String) => s.toInt)(_ => -1)
    assertEquals(4, await(safe("4")))
    assertEquals(-1, await(safe("four")))

    val delayed = AsyncUtils.toDelayed((s: String) => Future(s.length), 100.millis)
    assertEquals(3, notBefore(100.millis)(await(delayed("abc"))))

    val seen = new LinkedBlockingQueue[Int]
    // Each result becomes the next input; when input 2 throws, the handler's 10 becomes the next
    // input, hence 0, 1, 2, 10, 11.
    val loop = AsyncUtils.toSafeAsyncLoop((i: Int) => { seen.put(i); if (i == 2) sys.error("step") else i + 1 }, 0, 10.millis)(
      _ => 10
    )
    loop()
    assertEquals(List(0, 1, 2, 10, 11), firstSeen(seen, 5))

    val ticks = new LinkedBlockingQueue[Unit]
    // A loop over a step with no input, whose handler ignores errors.
    val tick = AsyncUtils.toSafeAsyncLoop(() => ticks.put(()), 10.millis)(_ => ())
    tick()
    assertEquals(3, firstSeen(ticks, 3).size)
  }

  @Test def loopsFeedEachResultToTheNextStep(): Unit = {
    import Loops._
    val seen = new LinkedBlockingQueue[Int]
    var failedOnce = false
    val step = (i: Int) => {
      seen.put(i)
      if (i == 2 && !failedOnce) { failedOnce = true; sys.error("step") } else i + 1
    }
    // With no handler given, a failed step is retried with the same input, so 2 appears twice.
    step.loop(0, 10.millis)
    assertEquals(List(0, 1, 2, 2, 3), firstSeen(seen, 5))

    val seenAsync = new LinkedBlockingQueue[Int]
    ((i: Int) => Future { seenAsync.put(i); i * 2 }).loop(1)
    assertEquals(List(1, 2, 4), firstSeen(seenAsync, 3))
  }

  @Test def loopsHandFailuresToOnErrorAndEndWhenItThrows(): Unit = {
    import Loops._
    val errors = new LinkedBlockingQueue[String]
    val step: () => Int = () => sys.error("step")
    // When onError itself throws, the loop ends and the Future it returned fails with that
    // exception.
    val ended = step.loop(10.millis, error => { errors.put(error.getMessage); sys.error("stop") })
    assertEquals("stop", failureMessage(ended))

    var runs = 0
    // runs counts the attempts, and the handler throws on the third one, so three async errors are
    // queued.
    val endedAsync = (() => Future[Int] { runs += 1; sys.error("async step") }).loop(onError = error => {
      errors.put(error.getMessage)
      if (runs == 3) sys.error("stop")
    })
    Await.ready(endedAsync, 5.seconds)
    // Both loops share one queue, so the error from the synchronous loop comes first.
    assertEquals(List("step", "async step", "async step", "async step"), firstSeen(errors, 4))
  }

  @Test def promisesCompleteAfterTheirDelay(): Unit = {
    assertEquals("v", notBefore(100.millis)(await(Promise.timeout("v", 100.millis))))
    assertEquals("w", notBefore(100.millis)(await(Promise.scheduleTimeout("w", 100.millis))))
    // The value is taken by name, so its exception fails the Future instead of escaping the call.
    assertEquals("value", failureMessage(Promise.scheduleTimeout[String](sys.error("value"), 10.millis)))
    assertEquals("actors", failureMessage(Promise.timeout[String](sys.error("actors"), 10.millis)))
    // The value is evaluated on the shared timer's thread, and that thread's daemon flag is
    // returned.
    assertTrue("the shared timer must not keep the JVM alive", await(Promise.scheduleTimeout(Thread.currentThread.isDaemon, 0.millis)))
  }

  @Test def jodaDateTimeIsIsoFromEpochMillis(): Unit = {
    // 86400000 ms is exactly one day after the epoch.
    val dateTime = JodaDateTime(86400000L)
    assertEquals(86400000L, dateTime.getMillis)
    assertEquals(ISOChronology.getInstance, dateTime.getChronology)
  }
}
