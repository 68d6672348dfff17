/*
 * Answers cluster-link lookups in two ways: local reads from the current metadata image held by
 * the KRaft metadata cache, and a remote check that asks the controller whether given link ids
 * exist. The local reads map a name to an id, an id to a link, and an id to its configs, and each
 * call takes a fresh image, so two calls in a row may see different images. The remote check sends
 * a list request through the controller channel manager and turns the callback into a
 * CompletableFuture. Its handler checks transport failures first, then the top-level error code,
 * and only then passes the per-link entries to processSuccessfulResponse.
 */
package kafka.server.link

import io.confluent.k2.kafka.link.LinkMetadataReader
import io.confluent.link.api.ClusterLink
import kafka.server.metadata.KRaftMetadataCache
import kafka.utils.Logging
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.{DisconnectException, UnknownServerException}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{ControllerListClusterLinksRequest, ControllerListClusterLinksResponse}
import org.apache.kafka.common.Uuid
import org.apache.kafka.server.common.{ControllerRequestCompletionHandler, NodeToControllerChannelManager}

import java.util
import java.util.Optional
import java.util.concurrent.{CompletableFuture, TimeoutException}
import scala.jdk.CollectionConverters._

class KRaftLinkMetadataReader(
  val kraftMetadataCache: KRaftMetadataCache,
  val controllerChannelManager: NodeToControllerChannelManager) extends LinkMetadataReader with Logging {

  /**
   * Returns empty when no link of that name is in the current image; otherwise returns that link's
   * id.
   */
  override def linkId(linkName: String): Optional[Uuid] = {
    val currImage = kraftMetadataCache.currentImage()
    val link = currImage.clusterLinks.linksByName.get(linkName)
    if (link == null) {
      Optional.empty
    } else {
      Optional.of(link.linkId)
    }
  }

  override def checkClusterLinksByIdsRemote(linkIds: util.List[Uuid]):
  CompletableFuture[util.Map[Uuid, java.lang.Boolean]] = {
    // A null or empty id list completes at once with an empty map and sends no request.
    if (linkIds == null || linkIds.isEmpty) {
      return CompletableFuture.completedFuture(util.Map.of())
    }

    val future = new CompletableFuture[util.Map[Uuid, java.lang.Boolean]]

    val requestBuilder = new ControllerListClusterLinksRequest.Builder(linkIds, 30000)
    controllerChannelManager.sendRequest(requestBuilder, new ControllerRequestCompletionHandler {
      override def onComplete(response: ClientResponse): Unit = {
        // Any throwable in the handler, including a failed cast or a throw from
        // processSuccessfulResponse, completes the future exceptionally, so callers never wait on
        // an uncompleted future.
        try {
          // The checks run in this order: authentication, version mismatch, disconnect, missing
          // body; only a body that passes all of them is cast.
          if (response.authenticationException() != null) {
            future.completeExceptionally(response.authenticationException())
          } else if (response.versionMismatch() != null) {
            future.completeExceptionally(response.versionMismatch())
          } else if (response.wasDisconnected()) {
            future.completeExceptionally(new DisconnectException("Connection to controller was disconnected while retrieving cluster links"))
          } else if (response.responseBody() == null) {
            future.completeExceptionally(new UnknownServerException("The ControllerListClusterLinksResponse is empty: " + response))
          } else {
            val controllerResponse = response.responseBody().asInstanceOf[ControllerListClusterLinksResponse]
            val responseData = controllerResponse.data()
            if (responseData.errorCode() != Errors.NONE.code) {
              val error = Errors.forCode(responseData.errorCode())
              // Prefers the controller's own message and falls back to the error code's default
              // message when it is null.
              val errorMessage = Option(responseData.errorMessage()).getOrElse(error.message())
              future.completeExceptionally(error.exception(errorMessage))
            } else {
              val resultMap = processSuccessfulResponse(responseData, linkIds)
              future.complete(resultMap)
            }
          }
        } catch {
          case throwable: Throwable =>
            future.completeExceptionally(throwable)
        }
      }

      override def onTimeout(): Unit = {
        future.completeExceptionally(new TimeoutException("Timeout while retrieving cluster links from controller"))
      }
    })

    future
  }

  /**
   * Maps NONE to true and CLUSTER_LINK_NOT_FOUND to false, and throws on any other code. For a
   * request [A, B] with replies A=NONE and B=not found, the result is {A: true, B: false}. If B
   * were absent from the reply, this throws instead. Ids the caller did not request are kept in
   * the map, and a repeated id keeps its last entry.
   */
  private[link] def processSuccessfulResponse(
    responseData: org.apache.kafka.common.message.ControllerListClusterLinksResponseData,
    linkIds: util.List[Uuid]): util.Map[Uuid, java.lang.Boolean] = {
    val resultMap = new util.HashMap[Uuid, java.lang.Boolean]
    responseData.links().asScala.foreach { linkData =>
      if (linkData.errorCode() == Errors.NONE.code) {
        resultMap.put(linkData.linkId(), true)
      } else if (linkData.errorCode() == Errors.CLUSTER_LINK_NOT_FOUND.code) {
        resultMap.put(linkData.linkId(), false)
      } else {
        throw new UnknownServerException("Hitting unexpected error in ControllerListClusterLinkResponse: " + linkData + "}")
      }
    }

    // every requested link must be answered by the controller
    val missingLinkIds = linkIds.asScala.filter(!resultMap.containsKey(_))
    if (missingLinkIds.nonEmpty) {
      val msg = s"Controller response missing link IDs:" + missingLinkIds.mkString(", ")
      // Logs the message before throwing; the throw then fails the caller's future through the
      // handler's catch.
      warn(msg)
      throw new IllegalStateException(msg)
    }
    resultMap
  }

  override def linkMetadata(linkId: Uuid): Optional[ClusterLink] = {
    val currImage = kraftMetadataCache.currentImage()
    // An unknown id gives an empty Optional.
    Optional.ofNullable(currImage.clusterLinks.linksById.get(linkId))
  }

  override def linkConfigs(linkId: Uuid): util.Map[String, String] = {
    val currImage = kraftMetadataCache.currentImage()
    // Reads the CLUSTER_LINK config resource, keyed by the link id's string form.
    currImage.configs().configMapForResource(new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString))
  }
}
