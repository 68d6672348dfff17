// Stand-in for the broker's KRaft metadata cache: holds the current, replaceable metadata image.
package kafka.server.metadata

import org.apache.kafka.image.MetadataImage

class KRaftMetadataCache(@volatile var image: MetadataImage) {
  def currentImage(): MetadataImage = image
}
