// Stand-in for the host client library's common types: Uuid, TopicPartition, TopicIdPartition, MirrorTopicError, TopicType.
package org.apache.kafka.common

case class Uuid(mostSignificantBits: Long, leastSignificantBits: Long)

object Uuid {
  val ZERO_UUID: Uuid = Uuid(0L, 0L)
}

/**
 * Prints in case-class form, unlike Kafka's TopicPartition, which prints as topic-partition.
 */
case class TopicPartition(private val topicName: String, private val partitionIndex: Int) {
  def topic(): String = topicName
  def partition(): Int = partitionIndex
}

case class TopicIdPartition(private val id: Uuid, topicPartition: TopicPartition) {
  def topicId(): Uuid = id
  def partition(): Int = topicPartition.partition()
}

sealed trait MirrorTopicError

object MirrorTopicError {
  case object NO_ERROR extends MirrorTopicError
}

sealed trait TopicType

object TopicType {
  case object STANDARD extends TopicType
}
