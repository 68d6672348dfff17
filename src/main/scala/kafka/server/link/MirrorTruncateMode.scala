/*
 * How a mirror start offset is applied to a partition's log: reset an empty log to start at the
 * offset, truncate a log that runs past it back to it, or ignore it.
 */
package kafka.server.link

sealed trait MirrorTruncateMode

object MirrorTruncateMode {
  case object TruncateAtStart extends MirrorTruncateMode
  case object TruncateFromEnd extends MirrorTruncateMode
  case object Ignore extends MirrorTruncateMode
}
