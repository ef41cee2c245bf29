/*
 * Runs GreetingClient and RawClient against the example server to check IBaseService's successful
 * calls and how it maps failures to ResponseErrorCode values. JSend fail or error bodies, unknown
 * paths, refused connections and JSON of the wrong type become ServiceError, a body that is not
 * JSON becomes JsonError, and a server that never answers becomes Timeout. One server is started
 * lazily and shared by all the tests.
 */
package draletra.foundation.utils

import java.net.{InetAddress, ServerSocket, URL}

import draletra.foundation.Example
import draletra.foundation.Example.GreetingClient
import draletra.foundation.api.ResponseErrorCode._
import draletra.foundation.language.Response
import draletra.foundation.language.Response.{Failure, Success}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{Json, Reads}

object IBaseServiceTest {
  /**
   * Kept lazy in the companion so that every test instance JUnit creates shares the one server.
   */
  lazy val baseUrl = new URL(s"http://127.0.0.1:${Example.start().httpPort.get}/")

  class RawClient(baseUrl: URL) extends IBaseService(baseUrl) {
    /**
     * Reads any path as any T, to test decoding outside the client's fixed types.
     */
    def get[T: Reads](path: String): Response[T] = getDataWithGenericErrorHandling[T](path, Map.empty)
  }

  def urlOf(socket: ServerSocket) = new URL(s"http://127.0.0.1:${socket.getLocalPort}/")
}

class IBaseServiceTest {
  import IBaseServiceTest._

  private val client = new GreetingClient(baseUrl)

  /**
   * Binds a free loopback port and closes it at once, giving a URL where nothing listens.
   */
  private def closedUrl = {
    val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    socket.close()
    urlOf(socket)
  }

  /**
   * Throws if the response is a Success, which fails the test.
   */
  private def failureOf(response: Response[_]): Failure = response.asInstanceOf[Failure]

  @Test def getsDataWithGenericErrorHandling(): Unit = assertEquals(Success("Hello, Ada!"), client.greeting("Ada"))

  @Test def getsDataWithErrorHandling(): Unit = assertEquals(Success("Hello, Ada!"), client.greetingWithin("Ada", 5000))

  @Test def postsData(): Unit = assertEquals(Success(Json.obj("a" -> 1)), client.echo(Json.obj("a" -> 1)))

  @Test def deletesData(): Unit = assertEquals(Success("Deleted item 7"), client.deleteItem("7"))

  @Test def postsForms(): Unit = assertEquals(Success("Signed up Ada"), client.signUp("Ada"))

  @Test def tellsWhetherConnected(): Unit = {
    assertTrue(client.connected)
    assertFalse(new GreetingClient(closedUrl).connected)
  }

  @Test def mapsServiceFailuresToServiceError(): Unit = {
    // A JSend fail gets a fixed message, while a JSend error keeps its own message.
    assertEquals(Failure(ServiceError, "There was a problem with the request"), client.greeting(""))
    assertEquals(Failure(ServiceError, "No item seven"), client.deleteItem("seven"))
    // An unknown path under the base URL.
    assertEquals(ServiceError, failureOf(new GreetingClient(new URL(baseUrl, "nowhere/")).greeting("Ada")).code)
    assertEquals(ServiceError, failureOf(new GreetingClient(closedUrl).greeting("Ada")).code)
    // The greeting's data is a string, so reading it as Int fails at /data, and the read errors
    // are listed in the message.
    assertEquals(
      Failure(ServiceError, "Failed to read json:\n  - Path: /data / error.expected.jsnumber"),
      new RawClient(baseUrl).get[Int]("greeting?name=Ada")
    )
  }

  @Test def reportsABodyThatIsNotJsonAsJsonError(): Unit =
    // The server's root answers plain text.
    assertEquals(JsonError, failureOf(new RawClient(baseUrl).get[String]("")).code)

  @Test def reportsAReadTimeoutAsTimeout(): Unit = {
    // With a backlog of 1 and no accept call, the connection is made but nothing is ever written,
    // so the 200 ms read limit runs out.
    val silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    try assertEquals(Timeout, failureOf(new GreetingClient(urlOf(silent)).greetingWithin("Ada", 200)).code)
    finally silent.close()
  }
}
