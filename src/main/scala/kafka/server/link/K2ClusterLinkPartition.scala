/*
 * Adapts a mirror topic partition that has no local Partition object to the ClusterLinkPartition
 * contract. Link identity and state come from one ClusterLinkState that never changes. The mirror
 * log and the mirror leader epoch sit in volatile fields that are set after construction.
 * Replica-tracking queries answer with empty or false values, and epoch-maintenance hooks do
 * nothing. Truncation is passed to the attached log only when that log is a K2MirrorLog that
 * reports itself initialized.
 */
package kafka.server.link

import io.confluent.k2.kafka.metadata.K2LogConfig
import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.ClusterLinkState
import org.apache.kafka.common.errors.NotLeaderOrFollowerException
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.{MirrorTopicError, TopicIdPartition, TopicPartition, TopicType, Uuid}

class K2ClusterLinkPartition(private val topicIdPart: TopicIdPartition,
                             val topicType: TopicType,
                             private val linkedTopicId: Uuid,
                             private val clusterLinkState: ClusterLinkState,
                             private val k2LogConfig: K2LogConfig,
                             // Leader epoch on the mirror (destination) cluster.
                             @volatile private var mirrorLeaderEpoch: Option[Int] = None,
                             @volatile private var maxMirrorMessageSize: Option[Int] = None,
                             ) extends ClusterLinkPartition {

  /**
   * Starts empty. createK2ClusterLinkPartitions attaches the log through setK2MirrorLog right
   * after construction, and until then the log accessors return None or throw.
   */
  @volatile private var k2MirrorLogDelegate: Option[FollowerLog] = None
  override def topicPartition: TopicPartition = topicIdPart.topicPartition
  override def topicId: Option[Uuid] = Some(topicIdPart.topicId())
  override def isActiveLinkDestinationLeader: Boolean = clusterLinkState.isActiveLinkDestination
  override def getClusterLinkId: Option[Uuid] = Some(clusterLinkState.linkId)
  override def getClusterLinkState: Option[ClusterLinkState] = Some(clusterLinkState)
  override def getLinkedTopicId: Uuid = linkedTopicId
  /**
   * Always Some, read from the shared partition link state, which createK2ClusterLinkPartitions
   * builds with -1.
   */
  override def getLinkedLeaderEpoch: Option[Int] = Some(clusterLinkState.partitionState.linkedLeaderEpoch)
  override def updateLinkedLeaderEpoch(newEpoch: Int, callback: Errors => Unit): Unit = {
    // K2 topics don't need leader epoch updates
  }
  /**
   * Turns a missing mirror log into NotLeaderOrFollowerException for callers that need a log,
   * where mirrorLeaderLogIfLocal would return None.
   */
  override def mirrorLocalLogOrException: FollowerLog = {
    k2MirrorLog.getOrElse {
      throw new NotLeaderOrFollowerException(s"Mirror log for partition $topicPartition is not available ")
    }
  }
  override def mirrorLeaderLogIfLocal: Option[FollowerLog] = k2MirrorLog
  override def k2MirrorLog: Option[FollowerLog] = k2MirrorLogDelegate
  override def setK2MirrorLog(mirrorLog:Option[FollowerLog]): Unit =  this.k2MirrorLogDelegate = mirrorLog
  override def getLeaderEpoch: Int = {
    getMirrorLeaderEpoch
  }

  override def maybeUpdateLeaderEpochStartOffsetOpt(): Unit = {
    // no-op for K2
  }
  /**
   * -1 stands for a mirror epoch that has not been assigned yet.
   */
  override def getMirrorLeaderEpoch: Int = {
    mirrorLeaderEpoch.getOrElse(-1)
  }
  override def k2MirrorLeaderEpoch: Option[Int] = mirrorLeaderEpoch
  override def setK2MirrorLeaderEpoch(destEpoch: Int): Unit = {
    mirrorLeaderEpoch = Some(destEpoch)
  }

  override def setMaxMirrorMessageSize(newValue: Option[Int]): Unit = {
    maxMirrorMessageSize = newValue
  }
  // No in-sync replicas are tracked for K2 partitions.
  def inSyncReplicaIds: Set[Int] = Set.empty[Int]

  // K2 partitions are never reported as under-replicated or under min ISR.
  override def isUnderReplicated: Boolean = {
    false
  }
  override def isUnderMinIsr: Boolean = {
    false
  }

  /**
   * Always throws IllegalStateException, and the callback is never invoked.
   */
  override def failMirrorTopic(reason: MirrorTopicError, callback: Errors => Unit): Unit = {
    throw new IllegalStateException("K2 mirror topics should be failed without updating partition state")
  }

  /**
   * The isFuture flag is not used. With no log attached nothing happens. An attached log that is
   * not a K2MirrorLog raises IllegalStateException, and an uninitialized one is left untouched and
   * only logged at debug level.
   */
  override def truncateMirrorTo(
     offset: Long,
     isFuture: Boolean
  ): Unit = {
    k2MirrorLog.foreach {
      case mirrorLog: K2MirrorLog =>
        if (!mirrorLog.initialized) {
          debug(s"Skipping truncation of uninitialized K2 mirror log for partition $topicPartition to offset $offset")
        } else {
            mirrorLog.truncateTo(offset)
        }
      case log =>
        throw new IllegalStateException(s"Mirror log is not a K2 log: $log")
    }
  }

  /**
   * Builds a new wrapper around the same K2LogConfig on every call.
   */
  override def logConfig(): ClusterLinkPartitionLogConfig = new K2ClusterLinkPartitionLogConfig(k2LogConfig)

  override def toString(): String = {
    s"Topic: ${topicPartition.topic()}; Partition: ${topicPartition.partition()}; topicId: ${topicId}; linkedTopicId: ${linkedTopicId}; ClusterLink: ${clusterLinkState}"
  }
}
