package draletra.foundation.language

import scala.collection.generic.CanBuildFrom

/**
 * Implicits declared here lose ties against same-typed ones in inheriting objects.
 */
trait ResponseTransformersLowPriority {
  // an empty input sequence becomes a successful response holding an empty M[T]
  implicit def unfurlEmptySequence[T,M[X] <: TraversableOnce[X]](in: M[Nothing])(implicit cbf: CanBuildFrom[Nothing, T, M[T]]): Response[M[T]] =
    Response.success(cbf().result())
}
