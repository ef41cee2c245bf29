/*
 * Base class for HTTP clients of a JSON service rooted at one base URL. Each request helper builds
 * the endpoint URL from a relative path. It then sets timeouts, headers and query parameters, and
 * passes the request to a shared executor. The executor turns transport exceptions and error
 * statuses into Response failures. A successful body is parsed as a JSend envelope, and its
 * success payload is read with the caller's Reads. Error and fail envelopes, shape mismatches and
 * unparseable text each become failures with their own code or message.
 */
package draletra.foundation.utils

import java.net.{InetSocketAddress, SocketTimeoutException, URL}

import draletra.foundation.api.ResponseErrorCode
import draletra.foundation.json.{Error, Fail, JSend, Success => SuccessData}
import draletra.foundation.language.Response
import draletra.foundation.logging.Logger
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json, Reads}
import scalaj.http.{Http, HttpRequest, HttpResponse}

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

abstract case class IBaseService(baseUrl: URL) extends Logger {
  def this(address: InetSocketAddress) =
    this(new URL("http://" + address.getHostName + ":" + address.getPort + "/"))

  /**
   * Timeouts in milliseconds: 5 s to connect and 120 s to read. They are the defaults for
   * getDataWithGenericErrorHandling and fixed for connected, postData, deleteData and postForm.
   */
  private val connTimeoutMS = 5 * 1000
  private val readTimeoutMS = 120 * 1000

  /**
   * Reachability probe: true only when a GET on the base URL returns a 2xx status. Any non-fatal
   * exception, such as a refused connection or a timeout, yields false.
   */
  def connected: Boolean = {
    try {
      Http(baseUrl.toString).timeout(connTimeoutMS, readTimeoutMS).asString.is2xx
    } catch {
      case NonFatal(error) =>
        false
    }
  }

  protected def getDataWithGenericErrorHandling[T](path: String,
                                                   queryParams: Map[String, String],
                                                   connTimeoutMS: Int = connTimeoutMS,
                                                   readTimeoutMS: Int = readTimeoutMS)(
      implicit reader: Reads[T]
    ): Response[T] = {
    val url = endpointUrl(path)

    logger.trace(s"MS: $url")
    val request = Http(url)
      .timeout(connTimeoutMS, readTimeoutMS)
      .header("content-type", "application/json")
      .params(queryParams)
    performRequest(request)
  }

  /**
   * Differs from getDataWithGenericErrorHandling in two ways. Both timeouts must be given, and its
   * executor reports a socket timeout as Timeout instead of ServiceError.
   */
  protected def getDataWithErrorHandling[T](
      path: String,
      queryParams: Map[String, String],
      connTimeoutMS: Int,
      readTimeoutMS: Int
    )(implicit reader: Reads[T]
    ): Response[T] = {
    val url = endpointUrl(path)

    logger.trace(s"MS: $url")
    val request = Http(url)
      .timeout(connTimeoutMS, readTimeoutMS)
      .header("content-type", "application/json")
      .params(queryParams)
    performRequestWithErrorHandling(request)
  }

  protected def postData[T](path: String, postObj: JsValue, queryParams: Map[String, String] = Map.empty)(
      implicit reader: Reads[T]
    ): Response[T] = {
    val url = endpointUrl(path)

    logger.trace(s"MS: $url")
    // The JSON value is sent as its string form, and postData also turns the request into a POST.
    val data = postObj.toString()

    val request = Http(url)
      .postData(data)
      .timeout(connTimeoutMS, readTimeoutMS)
      .header("content-type", "application/json")
      .params(queryParams)

    performRequest(request)
  }

  protected def deleteData[T](path: String, queryParams: Map[String, String] = Map.empty)(
      implicit reader: Reads[T]
    ): Response[T] = {
    val url = endpointUrl(path)

    logger.trace(s"MS: $url")

    // The method is set explicitly because a request without a body is a GET by default. The JSON
    // content-type header is still sent.
    val request = Http(url)
      .method("DELETE")
      .timeout(connTimeoutMS, readTimeoutMS)
      .header("content-type", "application/json")
      .params(queryParams)

    performRequest(request)
  }

  protected def postForm[T](path: String, postObj: Seq[(String, String)], queryParams: Map[String, String] = Map.empty)
                           (implicit reader: Reads[T]): Response[T] = {
    val url = endpointUrl(path)
    logger.trace(s"MS: $url")
    // No JSON content-type is added here, since postForm sends the pairs form-encoded as a POST.
    val request = Http(url)
      .timeout(connTimeoutMS, readTimeoutMS)
      .postForm(postObj)
      .params(queryParams)
    performRequest(request)
  }

  // Appends the path (without a leading slash) to the base URL's file part
  private def endpointUrl(path: String): String =
    new URL(
      baseUrl.getProtocol,
      baseUrl.getHost,
      baseUrl.getPort,
      baseUrl.getFile + path.stripPrefix("/")
    ).toString

  /**
   * A 4xx or 5xx status is an error, and the whole response toString, not just the body, becomes
   * the failure message. Other statuses go to parseResponse. Any non-fatal exception from the call
   * is a ServiceError.
   */
  private def performRequest[T](request: HttpRequest)(implicit reader: Reads[T]): Response[T] = {
    try {
      val response: HttpResponse[String] = request.asString

      if (response.isError) {
        logger.warn(s"MS: ${request.method} ${request.url} -> Error: ${response.toString}")
        Response.Failure(ResponseErrorCode.ServiceError, response.toString)
      } else {
        parseResponse[T](response.body)
      }
    } catch {
      case NonFatal(error) =>
        val message = s"Could not ${request.method} to ${request.url}. Exception: $error"
        logger.warn(message)
        Response.Failure(ResponseErrorCode.ServiceError, message)
    }
  }

  private def performRequestWithErrorHandling[T](request: HttpRequest)(implicit reader: Reads[T]): Response[T] = {
    try {
      val response: HttpResponse[String] = request.asString

      if (response.isError) {
        logger.warn(s"MS: ${request.method} ${request.url} -> Error: ${response.toString}")
        Response.Failure(ResponseErrorCode.ServiceError, response.toString)
      } else {
        parseResponse[T](response.body)
      }
    } catch {
      case NonFatal(error) =>
        val message = s"Could not ${request.method} to ${request.url}. Exception: $error"
        logger.warn(message)
        // A SocketTimeoutException maps to Timeout so callers can tell a slow service apart. Every
        // other non-fatal exception stays ServiceError.
        val errorCode = error match {
          case _: SocketTimeoutException => ResponseErrorCode.Timeout
          case _                         => ResponseErrorCode.ServiceError
        }
        Response.Failure(errorCode, message)
    }
  }

  private def parseResponse[T](body: String)(implicit reader: Reads[T]): Response[T] = {
    // Json.parse throws on malformed text, while validate returns a JsError value. So the Try
    // separates unparseable bodies (JsonError) from well-formed JSON of the wrong shape
    // (ServiceError).
    val t = Try {
      val json = Json.parse(body)
      json.validate[JSend[T]]
    }

    t match {
      case Success(result) =>
        result match {
          case JsSuccess(send, _) =>
            send match {
              case SuccessData(successData) => Response.success[T](successData)
              case Error(message, _, _)     => Response.Failure(ResponseErrorCode.ServiceError, message)
              // The fail envelope's data is dropped and replaced by a fixed message.
              case Fail(errorData)          => Response.Failure(ResponseErrorCode.ServiceError, "There was a problem with the request")
            }
          case JsError(errors) =>
            // One indented line per failing JSON path, with its messages comma-joined. The lines
            // are then joined with newlines.
            val prettyErrorMessage = errors
              .map {
                case (path, errs) =>
                  s"  - Path: ${path.path.mkString(".")} / ${errs.map(_.message).mkString(", ")}"
              }
              .mkString("\n")
            Response.Failure(ResponseErrorCode.ServiceError, s"Failed to read json:\n$prettyErrorMessage")
        }
      case Failure(error) =>
        // The full raw body is logged at error level, but the returned message carries only the
        // exception text.
        logger.error(s"Failed to parse JSON:\nBody:\n\n$body", error)
        Response.Failure(ResponseErrorCode.JsonError, s"Failed to parse JSON (${error.getMessage})")
    }
  }

}
