// Stand-in for the host client library's API exceptions.
package org.apache.kafka.common.errors

class ApiException(message: String) extends RuntimeException(message)

class UnknownServerException(message: String) extends ApiException(message)

class DisconnectException(message: String) extends ApiException(message)

class NotLeaderOrFollowerException(message: String) extends ApiException(message)
