/*
 * Adapts the broker's Partition of a K1 mirror topic to the ClusterLinkPartition contract. Each
 * member delegates to the partition, which is itself the mirror, so its leader epoch is also the
 * mirror leader epoch. The K2-only members answer None, and their setters throw.
 */
package kafka.server.link

import io.confluent.kafka.storage.log.FollowerLog
import kafka.cluster.{ClusterLinkState, Partition}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.{MirrorTopicError, TopicPartition, TopicType, Uuid}

/**
 * Keeps no state of its own: the link getters read partition.clusterLinkState on each call, so a
 * new linked leader epoch or a failed mirror state set on the partition shows up at once.
 */
class K1ClusterLinkPartition(val partition: Partition) extends ClusterLinkPartition {
  override def topicPartition: TopicPartition = partition.topicPartition
  override def topicId: Option[Uuid] = partition.topicId
  override def topicType: TopicType = partition.topicType
  /**
   * Leadership alone is not enough: the link state must also be in an active topic state such as
   * Mirror or RestoringMirror, and a partition with no link state answers false.
   */
  override def isActiveLinkDestinationLeader: Boolean = partition.isLeader && getClusterLinkState.exists(_.isActiveLinkDestination)
  /**
   * None when the partition carries no link state.
   */
  override def getClusterLinkId: Option[Uuid] = getClusterLinkState.map(_.linkId)
  override def getClusterLinkState: Option[ClusterLinkState] = partition.clusterLinkState
  override def getLinkedTopicId: Uuid = partition.linkedTopicId
  /**
   * Taken from the partition state inside the link state, for example 3 for a Mirror link set up
   * with that epoch, and None without a link state.
   */
  override def getLinkedLeaderEpoch: Option[Int] = getClusterLinkState.map(_.partitionState.linkedLeaderEpoch)
  /**
   * The partition replaces its link state with the new epoch, so getLinkedLeaderEpoch reflects it
   * right after the callback.
   */
  override def updateLinkedLeaderEpoch(newEpoch: Int, callback: Errors => Unit): Unit = partition.updateLinkedLeaderEpoch(newEpoch, callback)
  override def getMirrorLeaderEpoch: Int = partition.leaderEpoch
  override def getLeaderEpoch: Int = partition.leaderEpoch
  override def maybeUpdateLeaderEpochStartOffsetOpt(): Unit = partition.maybeUpdateLeaderEpochStartOffsetOpt()
  override def k2MirrorLeaderEpoch: Option[Int] = None
  override def setK2MirrorLeaderEpoch(destEpoch: Int): Unit = throw new IllegalStateException("K1 mirror topics have no K2 mirror leader epoch")
  override def mirrorLocalLogOrException: FollowerLog = partition.localLogOrException
  override def mirrorLeaderLogIfLocal: Option[FollowerLog] = partition.leaderLogIfLocal
  override def k2MirrorLog: Option[FollowerLog] = None
  override def setK2MirrorLog(mirrorLog: Option[FollowerLog]): Unit = throw new IllegalStateException("K1 mirror topics have no K2 mirror log")
  /**
   * Writes straight to the partition's field; None clears the limit.
   */
  override def setMaxMirrorMessageSize(newValue: Option[Int]): Unit = partition.maxMirrorMessageSize = newValue
  override def inSyncReplicaIds: Set[Int] = partition.inSyncReplicaIds
  override def isUnderReplicated: Boolean = partition.isUnderReplicated
  override def isUnderMinIsr: Boolean = partition.isUnderMinIsr
  override def failMirrorTopic(reason: MirrorTopicError, callback: Errors => Unit): Unit = partition.failMirrorTopic(reason, callback)
  // The isFuture flag is not used, as in K2ClusterLinkPartition.
  override def truncateMirrorTo(offset: Long, isFuture: Boolean): Unit = partition.localLogOrException.truncateMirrorTo(offset)
  /**
   * A new wrapper is built on each call around the partition's current log config.
   */
  override def logConfig(): ClusterLinkPartitionLogConfig = new K1ClusterLinkPartitionLogConfig(partition.logConfig)

  /**
   * Shows the link state as an Option, so a partition without a link prints None there.
   */
  override def toString(): String = s"K1ClusterLinkPartition(${partition.topicPartition}, ClusterLink: ${getClusterLinkState})"
}
