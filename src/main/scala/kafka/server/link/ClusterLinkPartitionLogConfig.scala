/*
 * The log config of a cluster link partition: the K2LogConfig of a K2 partition or the LogConfig
 * of a K1 partition, carried as it is.
 */
package kafka.server.link

import io.confluent.k2.kafka.metadata.K2LogConfig
import kafka.log.LogConfig

trait ClusterLinkPartitionLogConfig

class K2ClusterLinkPartitionLogConfig(val k2LogConfig: K2LogConfig) extends ClusterLinkPartitionLogConfig

class K1ClusterLinkPartitionLogConfig(val logConfig: LogConfig) extends ClusterLinkPartitionLogConfig
