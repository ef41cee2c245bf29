/*
 * Starts a Play server that answers in the JSend envelope and calls it through GreetingClient,
 * whose methods cover each IBaseService call shape: GET with generic or explicit error handling,
 * JSON POST, DELETE and form POST. main starts the server, builds the client from the bound port,
 * prints each call's Response and then reads the Request-Time header from a raw request. The
 * server is stopped in finally even if a call throws. The tests reuse start() to get a real HTTP
 * endpoint.
 */
package draletra.foundation

import java.net.URL

import draletra.foundation.filters.LoggingFilter
import draletra.foundation.language.Response
import draletra.foundation.utils.IBaseService
import play.api.{BuiltInComponents, Mode}
import play.api.libs.json.{JsValue, Json}
import play.api.mvc.EssentialFilter
import play.api.mvc.Results._
import play.api.routing.Router
import play.api.routing.sird._
import play.core.server.{AkkaHttpServerComponents, Server, ServerConfig}
import scalaj.http.Http

/**
 * The library's example: a Play server on 127.0.0.1 whose filters hold LoggingFilter, and an
 * IBaseService subclass that calls it. The server's routes stand in for the JSend service a caller
 * would talk to; each answer is computed from the request.
 */
object Example {

  class GreetingClient(baseUrl: URL) extends IBaseService(baseUrl) {
    def greeting(name: String): Response[String] = getDataWithGenericErrorHandling[String]("greeting", Map("name" -> name))

    def greetingWithin(name: String, readTimeoutMS: Int): Response[String] =
      // readTimeoutMS is passed through, so a server that accepts the connection but never answers
      // ends in a Timeout failure after that many milliseconds.
      getDataWithErrorHandling[String]("greeting", Map("name" -> name), 1000, readTimeoutMS)

    def echo(json: JsValue): Response[JsValue] = postData[JsValue]("echo", json)

    /**
     * The id goes into the path as given: the server routes a numeric id to a success and any
     * other id to a JSend error.
     */
    def deleteItem(id: String): Response[String] = deleteData[String](s"items/$id")

    def signUp(name: String): Response[String] = postForm[String]("sign-up", Seq("name" -> name))
  }

  /**
   * Wraps data in a JSend success envelope, e.g. JsString("x") becomes
   * {"status":"success","data":"x"}.
   */
  private def success(data: JsValue) = Json.obj("status" -> "success", "data" -> data)

  /** Starts the server on a free port of 127.0.0.1. */
  def start(): Server = new BuiltInComponents with AkkaHttpServerComponents {
    // Port 0 lets the operating system pick a free port, which callers read back through
    // server.httpPort.
    override lazy val serverConfig: ServerConfig = ServerConfig(port = Some(0), address = "127.0.0.1", mode = Mode.Dev)

    // Every request passes through LoggingFilter, whose Request-Time header is read by main and by
    // LoggingFilterTest.
    override def httpFilters: Seq[EssentialFilter] = Seq(new LoggingFilter()(executionContext))

    override lazy val router: Router = Router.from {
      // Answers plain text, not JSON, which IBaseServiceTest uses to get a JsonError.
      case GET(p"/") => defaultActionBuilder(Ok("A JSend service"))
      case GET(p"/greeting" ? q"name=$name") =>
        defaultActionBuilder {
          // An empty name gives HTTP 200 with a JSend fail, which the client reports as a
          // ServiceError.
          if (name.isEmpty) Ok(Json.obj("status" -> "fail", "data" -> Json.obj("name" -> "is empty")))
          else Ok(success(Json.toJson(s"Hello, $name!")))
        }
      // parse.json accepts only JSON bodies, and the parsed body is echoed back as the data.
      case POST(p"/echo") => defaultActionBuilder(parse.json)(request => Ok(success(request.body)))
      // The int extractor matches only numeric ids, so "7" lands here and "seven" falls through to
      // the next case; the order of the two cases matters.
      case DELETE(p"/items/${int(id)}") => defaultActionBuilder(Ok(success(Json.toJson(s"Deleted item $id"))))
      case DELETE(p"/items/$id") =>
        // A JSend error with code 404 but HTTP status 200; the client reports its message.
        defaultActionBuilder(Ok(Json.obj("status" -> "error", "message" -> s"No item $id", "code" -> 404)))
      case POST(p"/sign-up") =>
        defaultActionBuilder(parse.formUrlEncoded) { request =>
          // Created gives status 201, which LoggingFilterTest checks is kept by the filter;
          // mkString joins every value sent for name.
          Created(success(Json.toJson(s"Signed up ${request.body("name").mkString}")))
        }
    }
  }.server

  def main(args: Array[String]): Unit = {
    val server = start()
    // The trailing slash lets relative paths such as "greeting" resolve under the base URL.
    val baseUrl = s"http://127.0.0.1:${server.httpPort.get}/"
    val client = new GreetingClient(new URL(baseUrl))
    try {
      println(s"connected: ${client.connected}")
      println(s"greeting(Ada): ${client.greeting("Ada")}")
      // An empty name shows the JSend fail path.
      println(s"greeting(): ${client.greeting("")}")
      println(s"greetingWithin(Bo, 1000 ms): ${client.greetingWithin("Bo", 1000)}")
      println(s"echo: ${client.echo(Json.obj("numbers" -> Seq(1, 2, 3)))}")
      println(s"deleteItem(7): ${client.deleteItem("7")}")
      // A non-numeric id shows the JSend error path.
      println(s"deleteItem(seven): ${client.deleteItem("seven")}")
      println(s"signUp(Ada): ${client.signUp("Ada")}")
      // A raw request that bypasses the client so the header can be read; get throws if the header
      // is absent.
      println(s"Request-Time: ${Http(baseUrl + "greeting").param("name", "Ada").asString.header("Request-Time").get} ms")
    } finally server.stop()
  }
}
