// Does the broker's part around the cluster-link code once, calling each of its entry points and printing what came back.
import io.confluent.k2.kafka.metadata.K2LogConfig
import io.confluent.kafka.storage.log.FollowerLog
import io.confluent.link.api.{ClusterLink, MirrorTopic, MirrorTopicState}
import kafka.cluster.{ClusterLinkState, Partition}
import kafka.log.LogConfig
import kafka.server.link.ClusterLinkPartition.AssignedMirrorTopicPartitions
import kafka.server.link.{ClusterLinkPartition, K2MirrorLog, KRaftLinkMetadataReader, TopicLinkMirror}
import kafka.server.metadata.KRaftMetadataCache
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.{MirrorTopicError, TopicIdPartition, TopicPartition, TopicType, Uuid}
import org.apache.kafka.image.{ClusterLinksImage, ConfigurationsImage, MetadataImage}
import org.apache.kafka.metadata.PartitionLinkState
import org.apache.kafka.server.common.LocalControllerChannelManager

import java.util

object ClusterLinkExample {
  def main(args: Array[String]): Unit = {
    // The link east with id Uuid(1, 1); the later look-ups by name and by id both resolve to it.
    val link = ClusterLink("east", Uuid(1L, 1L))
    val topicId = Uuid(2L, 2L)

    // K2 mirror partitions from a mirror topic with start offsets, their logs truncated.
    val mirrorTopic = new MirrorTopic(link.linkId, Uuid(3L, 3L), new MirrorTopicState("Mirror"), util.List.of[java.lang.Long](100L, 200L))
    // Each assigned partition gets its log from the first function and its config from the second,
    // and start offsets are matched by partition index, so partition 0 starts at 100 and partition
    // 1 at 200; the result is unordered, hence the sort by index before printing.
    val k2Partitions = ClusterLinkPartition.createK2ClusterLinkPartitions(
      Set(AssignedMirrorTopicPartitions(mirrorTopic, TopicType.STANDARD,
        Set(0, 1).map(p => TopicIdPartition(topicId, TopicPartition("orders", p))))),
      _ => Some(new K2MirrorLog()),
      _ => new K2LogConfig).toSeq.sortBy(_.topicPartition.partition())
    k2Partitions.foreach { p =>
      // A fresh K2 partition reports -1 for this epoch, so it is set first; getMirrorLeaderEpoch
      // then reads back 1.
      p.setK2MirrorLeaderEpoch(1)
      println(s"K2 partition $p, log start offset ${p.mirrorLocalLogOrException.logStartOffset}, mirror leader epoch ${p.getMirrorLeaderEpoch}")
    }

    // A K1 partition wrapped.
    val partition = new Partition(TopicPartition("payments", 0), Some(Uuid(4L, 4L)), TopicType.STANDARD, Uuid(5L, 5L), new LogConfig)
    // isActiveLinkDestinationLeader needs both leadership and a link state in an active topic
    // state such as Mirror, so both are set before wrapping; the log runs from 0 to 500.
    partition.isLeader = true
    partition.log = Some(new FollowerLog(0L, 500L, 500L))
    partition.clusterLinkState = Some(ClusterLinkState(link.linkId, TopicLinkMirror, PartitionLinkState(0, false, MirrorTopicError.NO_ERROR)))
    // The wrapper reads the partition on each call, so changes made to the partition after this
    // line still show through it.
    val k1Partition = ClusterLinkPartition.fromK1Partition(partition)
    // Truncation only lowers offsets: the end becomes min(500, 300) = 300, which the partition's
    // own log shows in the next print.
    k1Partition.truncateMirrorTo(300L, isFuture = false)
    println(s"K1 partition $k1Partition, active destination leader ${k1Partition.isActiveLinkDestinationLeader}, log end offset ${partition.log.get.logEndOffset}")

    // Link look-ups in the metadata image and at the controller.
    val configs = new ConfigurationsImage(Map(
      new ConfigResource(ConfigResource.Type.CLUSTER_LINK, link.linkId.toString) -> util.Map.of("link.mode", "DESTINATION")))
    // The image holds one link, east, and a config map keyed by east's id as a string, which
    // linkConfigs returns.
    val cache = new KRaftMetadataCache(new MetadataImage(new ClusterLinksImage(Seq(link)), configs))
    // The local channel answers the remote check from the same cache, so it sees the same single
    // link.
    val reader = new KRaftLinkMetadataReader(cache, new LocalControllerChannelManager(cache))
    // east resolves to its id, while north is not in the image and gives Optional.empty.
    println(s"link id of east: ${reader.linkId("east")}, of north: ${reader.linkId("north")}")
    println(s"link: ${reader.linkMetadata(link.linkId)}, configs: ${reader.linkConfigs(link.linkId)}")
    // get() blocks until the answer arrives: east maps to true and the unknown Uuid(9, 9) to
    // false.
    println(s"remote check: ${reader.checkClusterLinksByIdsRemote(util.List.of(link.linkId, Uuid(9L, 9L))).get()}")
  }
}
