// Stand-in for the host's per-partition link state.
package org.apache.kafka.metadata

import org.apache.kafka.common.MirrorTopicError

case class PartitionLinkState(linkedLeaderEpoch: Int, failed: Boolean, error: MirrorTopicError)
