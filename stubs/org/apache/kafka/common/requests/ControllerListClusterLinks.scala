// Stand-in for the host client library's controller list-cluster-links request and response.
package org.apache.kafka.common.requests

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData

import java.util

object ControllerListClusterLinksRequest {
  class Builder(val linkIds: util.List[Uuid], val timeoutMs: Int)
}

class ControllerListClusterLinksResponse(responseData: ControllerListClusterLinksResponseData) {
  def data(): ControllerListClusterLinksResponseData = responseData
}
