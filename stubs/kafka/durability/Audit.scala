// Stand-in for the broker's durability audit: the truncation request, its type and the audit manager.
package kafka.durability.events.broker {
  object ClusterLinkTruncationEvent {
    sealed trait TruncationType

    object TruncationType {
      case object TruncateLSO extends TruncationType
      case object TruncateHWM extends TruncationType
    }
  }
}

package kafka.durability.audit.request {
  import kafka.durability.events.broker.ClusterLinkTruncationEvent.TruncationType
  import org.apache.kafka.common.TopicIdPartition

  case class ClusterLinkTruncationRequest(topicIdPartition: TopicIdPartition,
                                          leaderEpoch: Int,
                                          highWatermark: Long,
                                          logStartOffset: Long,
                                          inSyncReplicaIds: Set[Int],
                                          mirrorStartOffset: Long,
                                          truncationType: TruncationType)
}

package kafka.durability.audit.manager {
  import kafka.durability.audit.request.ClusterLinkTruncationRequest

  import java.util.concurrent.ConcurrentLinkedQueue

  object BrokerAuditManager {
    // Every submitted request, in order, for the caller to read back.
    val requests = new ConcurrentLinkedQueue[ClusterLinkTruncationRequest]

    def submitAuditRequest(request: ClusterLinkTruncationRequest): Unit = requests.add(request)
  }
}
