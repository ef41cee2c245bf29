/*
 * Checks api.Response, an optional value with an error code and a description: hasError,
 * toResponse, open, fold and the implicit conversion to language.Response. It also checks that
 * ResponseErrorCode values are written to JSON and read back by name.
 */
package draletra.foundation.api

import draletra.foundation.language.{Response => LanguageResponse}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsString, Json}

class ResponseTest {

  private val ok = Response.success(2)
  private val bad = Response.error[Int](ResponseErrorCode.Missing, "gone")

  @Test def opensFoldsAndConvertsAnEnvelope(): Unit = {
    assertFalse(ok.hasError)
    assertTrue(bad.hasError)
    // toResponse keeps the code and the description and retypes the empty value.
    assertEquals(Response[String](None, ResponseErrorCode.Missing, "gone"), bad.toResponse[String])
    assertEquals("4", ok.open(_ => "error")(value => (value * 2).toString))
    assertEquals("gone", bad.open((error: Response[Int]) => error.errorDescription)(_.toString))
    // Given a function that returns a Response, open chains it: a value feeds the function, while
    // an error passes through retyped, as the next assertion shows.
    assertEquals(Response.success("2"), ok.open((value: Int) => Response.success(value.toString)))
    assertEquals(bad.toResponse[String], bad.open((value: Int) => Response.success(value.toString)))
    assertEquals(Some(2), ok.fold(Option(-1))(identity))
    assertEquals(Some(-1), bad.fold(Option(-1))(identity))
    // The type ascription triggers the implicit conversion to language.Response.
    assertEquals(LanguageResponse.Success(2), ok: LanguageResponse[Int])
    assertEquals(LanguageResponse.Failure(ResponseErrorCode.Missing, "gone"), bad: LanguageResponse[Int])
  }

  @Test def openBranchesOnTheValueAndFoldOnTheErrorCode(): Unit = {
    val empty = Response[Int](None)
    assertEquals("error", empty.open(_ => "error")(_.toString))
    // Without a value the conversion gives a Failure even though the code is NoError, with an
    // empty message.
    assertEquals(LanguageResponse.Failure(ResponseErrorCode.NoError, ""), empty: LanguageResponse[Int])
    // fold goes by the code, not the value: NoError hands the empty Option to identity instead of
    // using the default.
    assertEquals(None, empty.fold(Option(-1))(identity))
    // open goes by the value, so a Fatal code with Some(3) still opens it.
    assertEquals("3", Response(Some(3), ResponseErrorCode.Fatal).open(_ => "error")(_.toString))
  }

  @Test def errorCodesAreWrittenAndReadByName(): Unit = {
    assertEquals(JsString("Timeout"), Json.toJson(ResponseErrorCode.Timeout))
    assertEquals(ResponseErrorCode.Timeout, JsString("Timeout").as[ResponseErrorCode.Value])
    // An unknown name fails to read rather than mapping to some default.
    assertTrue(JsString("Late").validate[ResponseErrorCode.Value].isError)
  }
}
