/*
 * The link state of a mirror topic, parsed from its mirror state name. Each state says whether
 * the topic is an active link destination and how a mirror start offset is applied to its logs.
 */
package kafka.server.link

sealed abstract class TopicLinkState(val name: String,
                                     val isActiveLinkDestination: Boolean,
                                     truncateMode: MirrorTruncateMode) {
  def mirrorTruncateMode(): MirrorTruncateMode = truncateMode
}

case object TopicLinkMirror extends TopicLinkState("Mirror", true, MirrorTruncateMode.TruncateAtStart)

// A mirror whose log may run past the start offset and is cut back to it.
case object TopicLinkRestoringMirror extends TopicLinkState("RestoringMirror", true, MirrorTruncateMode.TruncateFromEnd)

case object TopicLinkFailedMirror extends TopicLinkState("FailedMirror", false, MirrorTruncateMode.Ignore)

object TopicLinkState {
  private val states = Seq(TopicLinkMirror, TopicLinkRestoringMirror, TopicLinkFailedMirror)

  /**
   * Throws IllegalArgumentException for a name that is not one of the states.
   */
  def fromString(name: String): TopicLinkState = {
    states.find(_.name == name).getOrElse {
      throw new IllegalArgumentException(s"Unknown topic link state $name")
    }
  }
}
