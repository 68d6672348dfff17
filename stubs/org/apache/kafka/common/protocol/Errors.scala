// Stand-in for the host client library's error codes.
package org.apache.kafka.common.protocol

import org.apache.kafka.common.errors.{ApiException, UnknownServerException}

class Errors private (val code: Short, defaultMessage: String, newException: String => ApiException) {
  def message(): String = defaultMessage

  def exception(message: String): ApiException = newException(message)
}

object Errors {
  val NONE = new Errors(0, "No error.", _ => null)
  val UNKNOWN_SERVER_ERROR = new Errors(-1, "The server experienced an unexpected error.", new UnknownServerException(_))
  val CLUSTER_LINK_NOT_FOUND = new Errors(200, "The cluster link was not found.", new ApiException(_))

  private val byCode = Seq(NONE, UNKNOWN_SERVER_ERROR, CLUSTER_LINK_NOT_FOUND).map(e => e.code -> e).toMap

  /**
   * This stub knows only three codes, so any other code, such as 3, gives UNKNOWN_SERVER_ERROR,
   * unlike Kafka, whose Errors defines many more codes.
   */
  def forCode(code: Short): Errors = byCode.getOrElse(code, UNKNOWN_SERVER_ERROR)
}
