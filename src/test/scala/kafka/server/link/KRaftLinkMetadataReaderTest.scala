/*
 * Tests KRaftLinkMetadataReader in two parts. The first covers look-ups by name and by id,
 * answered from the metadata cache's current image. The second covers the remote check sent
 * through a controller channel, whose future either completes with a map from link id to whether
 * it exists or fails. The channel is passed as a lambda, so each test can answer the request with
 * a chosen response or a timeout, or fail the test if anything is sent at all.
 */
package kafka.server.link

import io.confluent.link.api.ClusterLink
import kafka.server.metadata.KRaftMetadataCache
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.{ApiException, DisconnectException, UnknownServerException}
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData.LinkEntry
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.ControllerListClusterLinksResponse
import org.apache.kafka.image.{ClusterLinksImage, ConfigurationsImage, MetadataImage}
import org.apache.kafka.server.common.{ControllerRequestCompletionHandler, LocalControllerChannelManager}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util
import java.util.Optional
import java.util.concurrent.{ExecutionException, TimeoutException}
import scala.jdk.CollectionConverters._

class KRaftLinkMetadataReaderTest {
  private val east = ClusterLink("east", Uuid(1L, 1L))
  private val west = ClusterLink("west", Uuid(1L, 2L))
  private val eastConfigs = util.Map.of("link.mode", "DESTINATION")

  /**
   * Builds an image holding the given links; east's configs are always present, even in an image
   * without east.
   */
  private def image(links: ClusterLink*) = new MetadataImage(new ClusterLinksImage(links),
    new ConfigurationsImage(Map(new ConfigResource(ConfigResource.Type.CLUSTER_LINK, east.linkId.toString) -> eastConfigs)))

  @Test
  def localLookUpsReadTheCurrentImage(): Unit = {
    val cache = new KRaftMetadataCache(image(east, west))
    val reader = new KRaftLinkMetadataReader(cache, new LocalControllerChannelManager(cache))
    assertEquals(Optional.of(east.linkId), reader.linkId("east"))
    assertEquals(Optional.empty, reader.linkId("north"))
    assertEquals(Optional.of(east), reader.linkMetadata(east.linkId))
    assertEquals(Optional.empty, reader.linkMetadata(Uuid(1L, 3L)))
    // linkConfigs gives east's map, and for a link with no configs an empty map rather than null.
    assertEquals(eastConfigs, reader.linkConfigs(east.linkId))
    assertTrue(reader.linkConfigs(west.linkId).isEmpty)
    // Replacing the cache's image changes later answers, so the reader looks at the current image
    // on each call instead of keeping its own copy.
    cache.image = image(west)
    assertEquals(Optional.empty, reader.linkId("east"))
  }

  @Test
  def remoteCheckAsksTheController(): Unit = {
    val cache = new KRaftMetadataCache(image(east))
    val reader = new KRaftLinkMetadataReader(cache, new LocalControllerChannelManager(cache))
    // With the image holding only east, the local channel reports east as present and west as
    // absent.
    assertEquals(util.Map.of[Uuid, java.lang.Boolean](east.linkId, true, west.linkId, false),
      reader.checkClusterLinksByIdsRemote(util.List.of(east.linkId, west.linkId)).get())

    // A channel that fails the test if used shows that an empty or null id list completes with an
    // empty map without any request.
    val silent = new KRaftLinkMetadataReader(cache, (_, _) => fail("no request expected"))
    assertTrue(silent.checkClusterLinksByIdsRemote(util.List.of()).get().isEmpty)
    assertTrue(silent.checkClusterLinksByIdsRemote(null).get().isEmpty)
  }

  /**
   * Builds a reader whose channel hands its completion handler to answer, asks about east and
   * west, and returns the cause of the ExecutionException that get() throws.
   */
  private def failure(answer: ControllerRequestCompletionHandler => Unit): Throwable = {
    val reader = new KRaftLinkMetadataReader(new KRaftMetadataCache(image()), (_, handler) => answer(handler))
    val future = reader.checkClusterLinksByIdsRemote(util.List.of(east.linkId, west.linkId))
    assertThrows(classOf[ExecutionException], () => future.get()).getCause
  }

  /**
   * Completes the handler with a list-links response carrying the given top-level error and link
   * entries.
   */
  private def reply(errorCode: Short, errorMessage: String, links: LinkEntry*): ControllerRequestCompletionHandler => Unit =
    _.onComplete(new ClientResponse(new ControllerListClusterLinksResponse(
      new ControllerListClusterLinksResponseData(errorCode, errorMessage, links.asJava))))

  @Test
  def transportFailuresFailTheFuture(): Unit = {
    // A disconnect gives DisconnectException; authentication and version-mismatch errors are
    // passed on as the same instances; a response with no body and no flag gives
    // UnknownServerException; a timeout gives TimeoutException.
    assertInstanceOf(classOf[DisconnectException], failure(_.onComplete(new ClientResponse(null, disconnected = true))))
    val authentication = new ApiException("authentication")
    assertSame(authentication, failure(_.onComplete(new ClientResponse(null, authException = authentication))))
    val versionMismatch = new ApiException("version")
    assertSame(versionMismatch, failure(_.onComplete(new ClientResponse(null, versionMismatchException = versionMismatch))))
    assertInstanceOf(classOf[UnknownServerException], failure(_.onComplete(new ClientResponse(null))))
    assertInstanceOf(classOf[TimeoutException], failure(_.onTimeout()))
  }

  @Test
  def errorRepliesFailTheFuture(): Unit = {
    // A top-level error fails the future with that error's exception and the reply's message; with
    // a null message the error's default message is used instead.
    val topLevel = failure(reply(Errors.UNKNOWN_SERVER_ERROR.code, "controller failed"))
    assertInstanceOf(classOf[UnknownServerException], topLevel)
    assertEquals("controller failed", topLevel.getMessage)
    assertEquals(Errors.UNKNOWN_SERVER_ERROR.message(), failure(reply(Errors.UNKNOWN_SERVER_ERROR.code, null)).getMessage)
    // An error on one link entry fails the whole check even though the top level is NONE, and a
    // reply that leaves out a requested link, here west, fails with IllegalStateException.
    assertInstanceOf(classOf[UnknownServerException], failure(reply(Errors.NONE.code, null,
      new LinkEntry(east.linkId, Errors.NONE.code), new LinkEntry(west.linkId, Errors.UNKNOWN_SERVER_ERROR.code))))
    assertInstanceOf(classOf[IllegalStateException], failure(reply(Errors.NONE.code, null, new LinkEntry(east.linkId, Errors.NONE.code))))
  }
}
