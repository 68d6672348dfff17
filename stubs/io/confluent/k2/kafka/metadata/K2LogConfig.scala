// Stand-in for the host's K2 log config; it is only carried and wrapped.
package io.confluent.k2.kafka.metadata

class K2LogConfig
