/*
 * Tests the ClusterLinkPartition factories and the K1 adapter through what they leave behind: log
 * offsets, the link state on each partition and the truncation requests queued in
 * BrokerAuditManager. createK2ClusterLinkPartitions is checked for how it applies mirror start
 * offsets and handles an unknown mirror state. maybeTruncateMirrorPartition is checked for each
 * topic state. fromK1Partition and fromK1Partitions are checked for the values and calls they pass
 * through to the wrapped Partition.
 */
package kafka.server.link

import io.confluent.k2.kafka.metadata.K2LogConfig
import io.confluent.kafka.storage.log.FollowerLog
import io.confluent.link.api.{MirrorTopic, MirrorTopicState}
import kafka.cluster.{ClusterLinkState, Partition}
import kafka.durability.audit.manager.BrokerAuditManager
import kafka.durability.events.broker.ClusterLinkTruncationEvent.TruncationType
import kafka.log.LogConfig
import kafka.server.link.ClusterLinkPartition.AssignedMirrorTopicPartitions
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.{MirrorTopicError, TopicIdPartition, TopicPartition, TopicType, Uuid}
import org.apache.kafka.metadata.PartitionLinkState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class ClusterLinkPartitionTest {
  private val linkId = Uuid(1L, 1L)

  /**
   * The audit queue is a global object, so without this, requests left by an earlier test would be
   * counted in the size checks below.
   */
  @BeforeEach
  def clearAuditRequests(): Unit = BrokerAuditManager.requests.clear()

  /**
   * Builds one assigned mirror topic on linkId whose partitions are named after the low bits of
   * topicId: Uuid(0, 2) with partitions 0, 1 and 5 gives topic-2 partitions 0, 1 and 5, and the
   * source topic id Uuid(9, 2).
   */
  private def assigned(topicId: Uuid, state: String, startOffsets: java.util.List[java.lang.Long], partitions: Int*) =
    AssignedMirrorTopicPartitions(
      new MirrorTopic(linkId, Uuid(9L, topicId.leastSignificantBits), new MirrorTopicState(state), startOffsets),
      TopicType.STANDARD,
      partitions.map(p => TopicIdPartition(topicId, TopicPartition(s"topic-${topicId.leastSignificantBits}", p))).toSet)

  @Test
  def createK2ClusterLinkPartitionsAppliesStartOffsets(): Unit = {
    val mirrorId = Uuid(0L, 2L)
    val unknownId = Uuid(0L, 3L)
    // Each log factory call stores the new log by partition so its offsets can be read after
    // creation, and the config factory records the topic id it was asked for.
    val logs = mutable.Map[TopicPartition, K2MirrorLog]()
    val configIds = mutable.ArrayBuffer[Uuid]()
    // Three partitions of a Mirror topic with start offsets 100 and 200, and one partition of a
    // topic whose state name is not a known link state.
    val created = ClusterLinkPartition.createK2ClusterLinkPartitions(
      Set(assigned(mirrorId, "Mirror", java.util.List.of[java.lang.Long](100L, 200L), 0, 1, 5),
        assigned(unknownId, "Unknown", java.util.List.of[java.lang.Long](100L), 0)),
      clp => { logs(clp.topicPartition) = new K2MirrorLog(); logs.get(clp.topicPartition) },
      id => { configIds += id; new K2LogConfig })
    val byTp = created.map(p => p.topicPartition -> p).toMap

    // The topic with the unknown state is still created, giving 3 + 1 partitions.
    assertEquals(4, created.size)
    // Start offsets go by partition index: 0 takes 100 and 1 takes 200, while 5 has no entry in
    // the two-element list and keeps its log starting at 0.
    assertEquals(Seq(100L, 200L, 0L), Seq(0, 1, 5).map(p => logs(TopicPartition("topic-2", p)).logStartOffset))
    // Only the two applied offsets are audited, each as a log start offset truncation, with
    // nothing for partition 5 or the unknown topic.
    assertEquals(Seq(100L, 200L), BrokerAuditManager.requests.asScala.map(_.mirrorStartOffset).toSeq.sorted)
    assertTrue(BrokerAuditManager.requests.asScala.forall(_.truncationType == TruncationType.TruncateLSO))
    // All partitions of one topic share one ClusterLinkState instance, checked by reference rather
    // than by equality.
    val mirrorStates = Seq(0, 1, 5).map(p => byTp(TopicPartition("topic-2", p)).getClusterLinkState.get)
    assertTrue(mirrorStates.forall(_ eq mirrorStates.head))
    // The config function is called once per partition with its topic id: three times for the
    // mirror topic and once for the other.
    assertEquals(Seq(mirrorId, mirrorId, mirrorId, unknownId), configIds.sortBy(_.leastSignificantBits).toSeq)

    // An unknown state name turns into FailedMirror with the partition marked failed, and its
    // start offset of 100 is not applied.
    val failed = byTp(TopicPartition("topic-3", 0)).getClusterLinkState.get
    assertEquals(TopicLinkFailedMirror, failed.topicState)
    assertTrue(failed.partitionState.failed)
    assertEquals(0L, logs(TopicPartition("topic-3", 0)).logStartOffset)

    // With no log from the factory the partition is still created but holds no K2 mirror log, and
    // no audit request is added, so the count stays at 2.
    val withoutLog = ClusterLinkPartition.createK2ClusterLinkPartitions(
      Set(assigned(Uuid(0L, 6L), "Mirror", java.util.List.of[java.lang.Long](100L), 0)), _ => None, _ => new K2LogConfig)
    assertEquals(Seq(None), withoutLog.toSeq.map(_.k2MirrorLog))
    assertEquals(2, BrokerAuditManager.requests.size)
  }

  @Test
  def maybeTruncateMirrorPartitionFollowsTheTopicState(): Unit = {
    // Creates a partition in the given state with no start offsets, so creation queues nothing,
    // then runs the truncation against a separate log whose end and high watermark both equal
    // logEndOffset.
    def logAfter(state: String, logEndOffset: Long, mirrorStartOffset: Long): FollowerLog = {
      val partition = ClusterLinkPartition.createK2ClusterLinkPartitions(
        Set(assigned(Uuid(0L, 4L), state, null, 0)), _ => Some(new K2MirrorLog()), _ => new K2LogConfig).head
      val log = new FollowerLog(0L, logEndOffset, logEndOffset)
      ClusterLinkPartition.maybeTruncateMirrorPartition(partition, mirrorStartOffset, log, partition)
      log
    }

    // Mirror does not cut back a log that already holds records: end 500 with start offset 100
    // stays 500.
    assertEquals(500L, logAfter("Mirror", 500L, 100L).logEndOffset)
    // RestoringMirror cuts a log running past the offset back to it: end and high watermark 500
    // become 300, with one TruncateHWM audit.
    val restored = logAfter("RestoringMirror", 500L, 300L)
    assertEquals((300L, 300L), (restored.logEndOffset, restored.highWatermark))
    assertEquals(Seq(TruncationType.TruncateHWM), BrokerAuditManager.requests.asScala.map(_.truncationType).toSeq)
    // A log ending at 200, before the offset 300, is left alone.
    assertEquals(200L, logAfter("RestoringMirror", 200L, 300L).logEndOffset)
    // FailedMirror ignores the offset, and a negative offset of -1 is ignored as well, even for
    // RestoringMirror.
    assertEquals(500L, logAfter("FailedMirror", 500L, 300L).logEndOffset)
    assertEquals(500L, logAfter("RestoringMirror", 500L, -1L).logEndOffset)
    // Only the one cut-back case queued an audit request.
    assertEquals(1, BrokerAuditManager.requests.size)
  }

  /**
   * Leader and follower get different partition indexes, 0 and 1, so both fit in one Set and can
   * be told apart by topic partition; each starts as a Mirror link with linked leader epoch 3 and
   * a log ending at 500.
   */
  private def k1Partition(leader: Boolean): Partition = {
    val partition = new Partition(TopicPartition("k1", if (leader) 0 else 1), Some(Uuid(0L, 5L)), TopicType.STANDARD,
      Uuid(9L, 5L), new LogConfig)
    partition.isLeader = leader
    partition.log = Some(new FollowerLog(0L, 500L, 500L))
    partition.clusterLinkState = Some(ClusterLinkState(linkId, TopicLinkMirror, PartitionLinkState(3, false, MirrorTopicError.NO_ERROR)))
    partition
  }

  @Test
  def fromK1PartitionsWrapsEachPartition(): Unit = {
    val leader = k1Partition(leader = true)
    val follower = k1Partition(leader = false)
    // One in-sync replica against a minimum of 2 makes the leader under min ISR.
    leader.inSyncReplicaIds = Set(1)
    leader.minIsr = 2
    val wrapped = ClusterLinkPartition.fromK1Partitions(Set(leader, follower))
    assertEquals(2, wrapped.size)
    val wrappedLeader = wrapped.find(_.topicPartition == leader.topicPartition).get
    val wrappedFollower = wrapped.find(_.topicPartition == follower.topicPartition).get

    assertEquals((Some(linkId), Uuid(9L, 5L), Some(3)),
      (wrappedLeader.getClusterLinkId, wrappedLeader.getLinkedTopicId, wrappedLeader.getLinkedLeaderEpoch))
    // The follower has the same active Mirror state, so only leadership differs between the two
    // answers.
    assertTrue(wrappedLeader.isActiveLinkDestinationLeader)
    assertFalse(wrappedFollower.isActiveLinkDestinationLeader)
    assertTrue(wrappedLeader.isUnderMinIsr)
    assertEquals(None, wrappedLeader.k2MirrorLog)
    // The call reaches the wrapped partition's log, lowering its end from 500 to 300.
    wrappedLeader.truncateMirrorTo(300L, isFuture = false)
    assertEquals(300L, leader.log.get.logEndOffset)
  }

  @Test
  def k1FailureAndEpochUpdateCallBack(): Unit = {
    val wrapped = ClusterLinkPartition.fromK1Partition(k1Partition(leader = true))
    val answers = mutable.ArrayBuffer[Errors]()
    // The wrapper reads the epoch from the partition's link state, so the new value 7 shows right
    // after the update.
    wrapped.updateLinkedLeaderEpoch(7, answers += _)
    assertEquals(Some(7), wrapped.getLinkedLeaderEpoch)
    wrapped.failMirrorTopic(MirrorTopicError.NO_ERROR, answers += _)
    assertEquals(Seq(Errors.NONE, Errors.NONE), answers.toSeq)
    // Failing the mirror moves the topic state to FailedMirror, which is not an active
    // destination, so the answer turns false while the partition stays leader.
    assertFalse(wrapped.isActiveLinkDestinationLeader)
  }
}
