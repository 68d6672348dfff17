// Stand-in for the broker's cluster link state of a partition.
package kafka.cluster

import kafka.server.link.TopicLinkState
import org.apache.kafka.common.Uuid
import org.apache.kafka.metadata.PartitionLinkState

case class ClusterLinkState(linkId: Uuid, topicState: TopicLinkState, partitionState: PartitionLinkState) {
  def isActiveLinkDestination: Boolean = topicState.isActiveLinkDestination
}
