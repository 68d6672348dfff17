// Stand-in for the broker's log config; it is only carried and wrapped.
package kafka.log

class LogConfig
