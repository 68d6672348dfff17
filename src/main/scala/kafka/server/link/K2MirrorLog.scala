/*
 * The log of a K2 mirror partition. The host sets initialized once the log is loaded, and
 * K2ClusterLinkPartition truncates only an initialized log.
 */
package kafka.server.link

import io.confluent.kafka.storage.log.FollowerLog

class K2MirrorLog(logStartOffset: Long = 0L, logEndOffset: Long = 0L, highWatermark: Long = 0L)
  extends FollowerLog(logStartOffset, logEndOffset, highWatermark) {

  @volatile var initialized = false

  def truncateTo(offset: Long): Unit = truncateMirrorTo(offset)
}
