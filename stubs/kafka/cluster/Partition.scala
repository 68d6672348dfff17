// Stand-in for the broker's Partition, with the members K1ClusterLinkPartition calls.
package kafka.cluster

import io.confluent.kafka.storage.log.FollowerLog
import kafka.log.LogConfig
import kafka.server.link.TopicLinkFailedMirror
import kafka.utils.Logging
import org.apache.kafka.common.errors.NotLeaderOrFollowerException
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.{MirrorTopicError, TopicPartition, TopicType, Uuid}

object Partition extends Logging

class Partition(val topicPartition: TopicPartition,
                val topicId: Option[Uuid],
                val topicType: TopicType,
                val linkedTopicId: Uuid,
                val logConfig: LogConfig) {
  @volatile var log: Option[FollowerLog] = None
  @volatile var isLeader: Boolean = false
  /**
   * Starts at 0 in this stub, unlike Kafka's Partition, whose leader epoch starts at -1 before the
   * partition first becomes leader or follower.
   */
  @volatile var leaderEpoch: Int = 0
  @volatile var assignment: Seq[Int] = Seq.empty
  @volatile var inSyncReplicaIds: Set[Int] = Set.empty
  @volatile var minIsr: Int = 1
  @volatile var clusterLinkState: Option[ClusterLinkState] = None
  @volatile var maxMirrorMessageSize: Option[Int] = None
  @volatile var leaderEpochStartOffsetOpt: Option[Long] = None

  def isUnderReplicated: Boolean = isLeader && inSyncReplicaIds.size < assignment.size

  def isUnderMinIsr: Boolean = isLeader && inSyncReplicaIds.size < minIsr

  def localLogOrException: FollowerLog =
    log.getOrElse(throw new NotLeaderOrFollowerException(s"Log for partition $topicPartition is not available"))

  def leaderLogIfLocal: Option[FollowerLog] = if (isLeader) log else None

  def updateLinkedLeaderEpoch(newEpoch: Int, callback: Errors => Unit): Unit = {
    clusterLinkState = clusterLinkState.map(s => s.copy(partitionState = s.partitionState.copy(linkedLeaderEpoch = newEpoch)))
    callback(Errors.NONE)
  }

  def failMirrorTopic(reason: MirrorTopicError, callback: Errors => Unit): Unit = {
    clusterLinkState = clusterLinkState.map(s =>
      s.copy(topicState = TopicLinkFailedMirror, partitionState = s.partitionState.copy(failed = true, error = reason)))
    callback(Errors.NONE)
  }

  def maybeUpdateLeaderEpochStartOffsetOpt(): Unit = {
    if (leaderEpochStartOffsetOpt.isEmpty) leaderEpochStartOffsetOpt = log.map(_.logEndOffset)
  }
}
