// Stand-in for the host's metadata image: its cluster links and configs.
package org.apache.kafka.image

import io.confluent.link.api.ClusterLink
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.config.ConfigResource

import java.util
import scala.jdk.CollectionConverters._

class ClusterLinksImage(links: Seq[ClusterLink]) {
  val linksByName: util.Map[String, ClusterLink] = links.map(l => l.linkName -> l).toMap.asJava
  val linksById: util.Map[Uuid, ClusterLink] = links.map(l => l.linkId -> l).toMap.asJava
}

class ConfigurationsImage(configsByResource: Map[ConfigResource, util.Map[String, String]]) {
  def configMapForResource(resource: ConfigResource): util.Map[String, String] =
    configsByResource.getOrElse(resource, util.Map.of[String, String]())
}

class MetadataImage(val clusterLinks: ClusterLinksImage, configurations: ConfigurationsImage) {
  def configs(): ConfigurationsImage = configurations
}
