// Stand-in for the host's cluster link API types: ClusterLink, MirrorTopic and its mirror state.
package io.confluent.link.api

import org.apache.kafka.common.Uuid

case class ClusterLink(linkName: String, linkId: Uuid)

class MirrorTopicState(name: String) {
  def stateName(): String = name
}

class MirrorTopic(link: Uuid, sourceTopic: Uuid, state: MirrorTopicState, startOffsets: java.util.List[java.lang.Long]) {
  def linkId(): Uuid = link
  def sourceTopicId(): Uuid = sourceTopic
  def mirrorState(): MirrorTopicState = state
  def mirrorStartOffsets(): java.util.List[java.lang.Long] = startOffsets
}
