/*
 * Sends a form POST through LoggingFilter on the example server and checks that the filter keeps
 * the 201 status and adds a non-negative Request-Time header.
 */
package draletra.foundation.filters

import draletra.foundation.Example
import org.junit.Assert._
import org.junit.Test
import scalaj.http.Http

class LoggingFilterTest {

  @Test def addsTheRequestTimeAndKeepsTheStatus(): Unit = {
    val server = Example.start()
    try {
      val response = Http(s"http://127.0.0.1:${server.httpPort.get}/sign-up").postForm(Seq("name" -> "Ada")).asString
      assertEquals(201, response.code)
      assertTrue(response.header("Request-Time").get.toLong >= 0)
    } finally server.stop()
  }
}
