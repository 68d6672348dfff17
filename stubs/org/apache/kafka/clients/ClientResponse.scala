// Stand-in for the host client library's response to a sent request.
package org.apache.kafka.clients

import org.apache.kafka.common.errors.ApiException

class ClientResponse(body: AnyRef,
                     disconnected: Boolean = false,
                     versionMismatchException: ApiException = null,
                     authException: ApiException = null) {
  def responseBody(): AnyRef = body
  def wasDisconnected(): Boolean = disconnected
  def versionMismatch(): ApiException = versionMismatchException
  def authenticationException(): ApiException = authException
}
