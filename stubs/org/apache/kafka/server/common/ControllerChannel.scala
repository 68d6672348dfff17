// Stand-in for the broker's controller channel; LocalControllerChannelManager plays the controller.
package org.apache.kafka.server.common

import kafka.server.metadata.KRaftMetadataCache
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData.LinkEntry
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{ControllerListClusterLinksRequest, ControllerListClusterLinksResponse}

import scala.jdk.CollectionConverters._

trait ControllerRequestCompletionHandler {
  def onComplete(response: ClientResponse): Unit
  def onTimeout(): Unit
}

trait NodeToControllerChannelManager {
  def sendRequest(request: ControllerListClusterLinksRequest.Builder, callback: ControllerRequestCompletionHandler): Unit
}

class LocalControllerChannelManager(controllerMetadata: KRaftMetadataCache) extends NodeToControllerChannelManager {
  /**
   * This answers at once on the caller's thread, ignores timeoutMs and never calls onTimeout,
   * unlike Kafka's channel manager, which sends the request to the controller over the network and
   * calls back later.
   */
  override def sendRequest(request: ControllerListClusterLinksRequest.Builder, callback: ControllerRequestCompletionHandler): Unit = {
    val linksById = controllerMetadata.currentImage().clusterLinks.linksById
    val entries = request.linkIds.asScala.map { id =>
      new LinkEntry(id, if (linksById.containsKey(id)) Errors.NONE.code else Errors.CLUSTER_LINK_NOT_FOUND.code)
    }
    val data = new ControllerListClusterLinksResponseData(Errors.NONE.code, null, entries.asJava)
    callback.onComplete(new ClientResponse(new ControllerListClusterLinksResponse(data)))
  }
}
