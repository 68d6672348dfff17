/*
 * Tests the K2 adapter that createK2ClusterLinkPartitions returns: which log, epochs and config it
 * serves, which calls it refuses, and when it truncates its mirror log.
 */
package kafka.server.link

import io.confluent.k2.kafka.metadata.K2LogConfig
import io.confluent.kafka.storage.log.FollowerLog
import io.confluent.link.api.{MirrorTopic, MirrorTopicState}
import kafka.server.link.ClusterLinkPartition.AssignedMirrorTopicPartitions
import org.apache.kafka.common.errors.NotLeaderOrFollowerException
import org.apache.kafka.common.{MirrorTopicError, TopicIdPartition, TopicPartition, TopicType, Uuid}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class K2ClusterLinkPartitionTest {
  private val topicId = Uuid(0L, 7L)
  private val k2LogConfig = new K2LogConfig

  /**
   * Builds one Mirror partition k2-0 with no start offsets around the given log; the config
   * function hands back the shared k2LogConfig only for this test's topic id, so assertSame on the
   * config proves the right id was passed.
   */
  private def created(log: FollowerLog): ClusterLinkPartition = {
    val mirrorTopic = new MirrorTopic(Uuid(1L, 1L), Uuid(9L, 7L), new MirrorTopicState("Mirror"), null)
    ClusterLinkPartition.createK2ClusterLinkPartitions(
      Set(AssignedMirrorTopicPartitions(mirrorTopic, TopicType.STANDARD, Set(TopicIdPartition(topicId, TopicPartition("k2", 0))))),
      _ => Some(log),
      id => if (id == topicId) k2LogConfig else new K2LogConfig).head
  }

  @Test
  def adapterServesMirrorLogEpochAndConfig(): Unit = {
    val log = new K2MirrorLog()
    val partition = created(log)
    assertSame(log, partition.mirrorLocalLogOrException)
    // A fresh partition reports -1 for both epochs; after setK2MirrorLeaderEpoch both read 5.
    assertEquals((-1, -1), (partition.getMirrorLeaderEpoch, partition.getLeaderEpoch))
    partition.setK2MirrorLeaderEpoch(5)
    assertEquals((5, 5), (partition.getMirrorLeaderEpoch, partition.getLeaderEpoch))
    assertSame(k2LogConfig, partition.logConfig().asInstanceOf[K2ClusterLinkPartitionLogConfig].k2LogConfig)
    var calledBack = false
    // Failing a mirror topic is refused with IllegalStateException before the callback ever runs.
    assertThrows(classOf[IllegalStateException], () => partition.failMirrorTopic(MirrorTopicError.NO_ERROR, _ => calledBack = true))
    assertFalse(calledBack)
    // Once the mirror log is cleared, mirrorLocalLogOrException throws
    // NotLeaderOrFollowerException.
    partition.setK2MirrorLog(None)
    assertThrows(classOf[NotLeaderOrFollowerException], () => partition.mirrorLocalLogOrException)
  }

  @Test
  def truncateMirrorToOnlyTruncatesInitializedK2MirrorLogs(): Unit = {
    val initialized = new K2MirrorLog(0L, 500L, 500L)
    initialized.initialized = true
    // Only a K2MirrorLog marked initialized is truncated: 500 becomes 300 here, while the
    // uninitialized one stays at 500 and a plain FollowerLog is refused.
    created(initialized).truncateMirrorTo(300L, isFuture = false)
    assertEquals(300L, initialized.logEndOffset)

    val uninitialized = new K2MirrorLog(0L, 500L, 500L)
    created(uninitialized).truncateMirrorTo(300L, isFuture = false)
    assertEquals(500L, uninitialized.logEndOffset)

    val plainLog = created(new FollowerLog(0L, 500L, 500L))
    assertThrows(classOf[IllegalStateException], () => plainLog.truncateMirrorTo(300L, isFuture = false))

    // With no mirror log at all, truncation returns without throwing.
    plainLog.setK2MirrorLog(None)
    plainLog.truncateMirrorTo(300L, isFuture = false)
  }
}
