// Stand-in for the host's link metadata reader interface.
package io.confluent.k2.kafka.link

import io.confluent.link.api.ClusterLink
import org.apache.kafka.common.Uuid

import java.util
import java.util.Optional
import java.util.concurrent.CompletableFuture

trait LinkMetadataReader {
  def linkId(linkName: String): Optional[Uuid]
  def checkClusterLinksByIdsRemote(linkIds: util.List[Uuid]): CompletableFuture[util.Map[Uuid, java.lang.Boolean]]
  def linkMetadata(linkId: Uuid): Optional[ClusterLink]
  def linkConfigs(linkId: Uuid): util.Map[String, String]
}
