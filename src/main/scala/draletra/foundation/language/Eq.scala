package draletra.foundation.language

object Eq {
  implicit class EqOps[A](val left: A) extends AnyVal {
    // Both sides must have the same type, so unrelated values can't be compared by mistake
    def =!=(right: A): Boolean = left != right
  }
}
