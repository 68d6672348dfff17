/*
 * Builds ClusterLinkPartition views of mirror topic partitions and applies a mirror start offset
 * to their logs. K1 partitions are wrapped one to one. K2 partitions are created from assigned
 * mirror topics: each topic's mirror state is parsed into one ClusterLinkState shared by all its
 * partitions, and a log is attached to each partition through a callback the caller supplies.
 * Partitions on the active link destination then go through maybeTruncateMirrorPartition, which
 * resets an empty log to the start offset, truncates from the end, or ignores the offset. It
 * submits a durability audit request before each truncation.
 */
package kafka.server.link

import io.confluent.k2.kafka.metadata.K2LogConfig
import io.confluent.kafka.storage.log.FollowerLog
import io.confluent.link.api.MirrorTopic
import kafka.cluster.{ClusterLinkState, Partition}
import kafka.durability.audit.manager.BrokerAuditManager
import kafka.durability.audit.request.ClusterLinkTruncationRequest
import kafka.durability.events.broker.ClusterLinkTruncationEvent.TruncationType
import kafka.utils.Logging
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.{MirrorTopicError, TopicIdPartition, TopicPartition, TopicType, Uuid}
import org.apache.kafka.metadata.PartitionLinkState

import java.util.function.Function

object ClusterLinkPartition {
  /**
   * Groups the partitions assigned for one mirror topic with that topic's type, so the link state
   * is derived once per topic.
   */
  case class AssignedMirrorTopicPartitions(mirrorTopic: MirrorTopic,
                                           topicType: TopicType,
                                           partitions: Set[TopicIdPartition])

  def fromK1Partition(partition: Partition): ClusterLinkPartition = {
    new K1ClusterLinkPartition(partition)
  }

  private def fromK2TopicIdPartition(topicIdPartition: TopicIdPartition,
                                     topicType: TopicType,
                                     linkedTopicId: Uuid,
                                     clusterLinkState: ClusterLinkState,
                                     logConfig: K2LogConfig): ClusterLinkPartition = {
    new K2ClusterLinkPartition(
      topicIdPartition,
      topicType,
      linkedTopicId,
      clusterLinkState,
      logConfig)
  }

  def fromK1Partitions(partitions: scala.collection.Set[Partition]): scala.collection.Set[ClusterLinkPartition] = {
    partitions.map(fromK1Partition)
  }

  /**
   * Returns the union over all groups. The log callback and the config factory each run once per
   * partition, and the factory is keyed by the partition's topic id.
   */
  def createK2ClusterLinkPartitions(partitions: Set[AssignedMirrorTopicPartitions],
                                    maybeCreateK2MirrorLog: ClusterLinkPartition => Option[FollowerLog],
                                    logConfigFactory: Function[Uuid, K2LogConfig]): scala.collection.Set[ClusterLinkPartition] = {
    partitions.flatMap { assignedMirrorTopicPartitions =>
      val mirrorTopic = assignedMirrorTopicPartitions.mirrorTopic
      val topicType = assignedMirrorTopicPartitions.topicType
      val state = mirrorTopic.mirrorState().stateName()
      // A mirror state name that TopicLinkState cannot parse is logged and treated as
      // TopicLinkFailedMirror. This also marks the partition link state as failed, and creation of
      // the other topics goes on.
      val topicState = try {
        TopicLinkState.fromString(state)
      } catch {
        case e: IllegalArgumentException =>
          Partition.error(s"Unknown cluster link state ${state}, disable mirroring", e)
          TopicLinkFailedMirror
      }
      val failed = topicState == TopicLinkFailedMirror
      val linkedLeaderEpoch = -1 // no linked leader epoch for K2
      val linkedPartitionState = new PartitionLinkState(linkedLeaderEpoch, failed, MirrorTopicError.NO_ERROR)
      // Built once per topic and shared by every partition of that topic, so all of them report
      // the same link id and state.
      val clusterLinkState = new ClusterLinkState(mirrorTopic.linkId(), topicState, linkedPartitionState)
      assignedMirrorTopicPartitions.partitions.map { topicIdPartition: TopicIdPartition =>
        val clp = ClusterLinkPartition.fromK2TopicIdPartition(
          topicIdPartition,
          topicType,
          mirrorTopic.sourceTopicId(),
          clusterLinkState,
          logConfigFactory(topicIdPartition.topicId())
        )
        // The log must be attached before the truncation step below, because that step reads it
        // back through k2MirrorLog.
        val mirrorLog = maybeCreateK2MirrorLog(clp)
        clp.setK2MirrorLog(mirrorLog)
        // Start offsets are indexed by partition number. A null list, or one too short for this
        // partition, leaves -1, and maybeTruncateMirrorPartition then does nothing. For example,
        // with three offsets listed, partition 5 keeps -1.
        var mirrorStartOffset = -1L
        if (mirrorTopic.mirrorStartOffsets() != null && mirrorTopic.mirrorStartOffsets().size() > topicIdPartition.partition()) {
          mirrorStartOffset = mirrorTopic.mirrorStartOffsets().get(topicIdPartition.partition())
        }
        // Only the active link destination with a mirror log applies the start offset. The
        // partition itself is passed as the logger.
        if (clp.getClusterLinkState.exists(_.isActiveLinkDestination)) {
          clp.k2MirrorLog.foreach(maybeTruncateMirrorPartition(clp, mirrorStartOffset, _, clp))
        }
        clp
      }
    }
  }

  /**
   * A negative start offset means there is nothing to apply. Otherwise the truncate mode comes
   * from the partition's topic link state, and a partition with no link state is left alone.
   */
  def maybeTruncateMirrorPartition(partition: ClusterLinkPartition,
                                   mirrorStartOffset: Long,
                                   mirrorLog: FollowerLog,
                                   logging: Logging): Unit = {
    if (mirrorStartOffset >= 0) {
      val mirrorState = partition.getClusterLinkState.map(_.topicState)
      mirrorState.map(_.mirrorTruncateMode()).foreach {
        case MirrorTruncateMode.TruncateAtStart =>
          // Check the log end offset and that mirror has not yet started actual mirroring before
          // truncating to mirror start offset.
          if (mirrorLog.logEndOffset <= 0 && mirrorStartOffset > 0) {
            BrokerAuditManager.submitAuditRequest(ClusterLinkTruncationRequest(
              new TopicIdPartition(partition.topicId.getOrElse(Uuid.ZERO_UUID), partition.topicPartition),
              partition.getLeaderEpoch,
              mirrorLog.highWatermark,
              mirrorLog.logStartOffset,
              partition.inSyncReplicaIds,
              mirrorStartOffset,
              TruncationType.TruncateLSO,
            ))
            mirrorLog.truncateFullyAndStartAt(mirrorStartOffset)

          } else {
            logging.debug(s"Not resetting mirror start offset to ${mirrorStartOffset} since partition with state ${mirrorState} has log end offset ${mirrorLog.logEndOffset}.")
          }
        case MirrorTruncateMode.TruncateFromEnd =>
          // Cuts back only a log that runs past the start offset. Log end offset 500 and start
          // offset 300 truncate the log to 300, while log end offset 200 leaves it as is.
          if (mirrorLog.logEndOffset > mirrorStartOffset) {
            logging.debug(s"Truncate mirror partition ${partition.topicPartition} with state ${mirrorState} from end to offset ${mirrorStartOffset}")
            BrokerAuditManager.submitAuditRequest(ClusterLinkTruncationRequest(
              new TopicIdPartition(partition.topicId.getOrElse(Uuid.ZERO_UUID), partition.topicPartition),
              partition.getLeaderEpoch,
              mirrorLog.highWatermark,
              mirrorLog.logStartOffset,
              partition.inSyncReplicaIds,
              mirrorStartOffset,
              TruncationType.TruncateHWM,
            ))
            mirrorLog.truncateMirrorTo(mirrorStartOffset)
          } else {
            logging.debug(s"Not truncating mirror to offset ${mirrorStartOffset} since partition with state ${mirrorState} has lower log end offset ${mirrorLog.logEndOffset}.")
          }
        case MirrorTruncateMode.Ignore =>
          logging.debug(s"Ignoring mirror start offset ${mirrorStartOffset} for partition with state ${mirrorState}.")
      }
    }
  }
}

/**
 * The cluster link partition encapsulates the state about a link this broker knows about.
 */
trait ClusterLinkPartition extends Logging {
  def topicPartition: TopicPartition
  def topicId: Option[Uuid]
  def topicType: TopicType
  // Returns true if this node is the leader in the link destination cluster and therefore should replicate data across
  // the link from the source cluster.
  def isActiveLinkDestinationLeader: Boolean
  def getClusterLinkId: Option[Uuid]
  def getClusterLinkState: Option[ClusterLinkState]
  def getLinkedTopicId: Uuid
  def getLinkedLeaderEpoch: Option[Int]
  def updateLinkedLeaderEpoch(newEpoch: Int, callback: Errors => Unit): Unit
  def getMirrorLeaderEpoch: Int
  def getLeaderEpoch: Int
  def maybeUpdateLeaderEpochStartOffsetOpt(): Unit
  def k2MirrorLeaderEpoch: Option[Int]
  def setK2MirrorLeaderEpoch(destEpoch: Int): Unit
  def mirrorLocalLogOrException: FollowerLog
  def mirrorLeaderLogIfLocal: Option[FollowerLog]
  def k2MirrorLog: Option[FollowerLog]
  def setK2MirrorLog(mirrorLog:Option[FollowerLog]): Unit
  def setMaxMirrorMessageSize(newValue: Option[Int]): Unit
  def inSyncReplicaIds: Set[Int]
  def isUnderReplicated: Boolean
  def isUnderMinIsr: Boolean
  def failMirrorTopic(reason: MirrorTopicError, callback: Errors => Unit): Unit
  def truncateMirrorTo(offset: Long, isFuture: Boolean): Unit

  def logConfig(): ClusterLinkPartitionLogConfig
}
