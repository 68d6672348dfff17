// Stand-in for the broker's log, kept as offsets in memory.
package io.confluent.kafka.storage.log

class FollowerLog(@volatile var logStartOffset: Long = 0L,
                  @volatile var logEndOffset: Long = 0L,
                  @volatile var highWatermark: Long = 0L) {

  def truncateFullyAndStartAt(offset: Long): Unit = {
    logStartOffset = offset
    logEndOffset = offset
    highWatermark = offset
  }

  def truncateMirrorTo(offset: Long): Unit = {
    logEndOffset = math.min(logEndOffset, offset)
    highWatermark = math.min(highWatermark, offset)
  }
}
