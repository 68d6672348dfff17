// Stand-in for the host client library's controller list-cluster-links response data.
package org.apache.kafka.common.message

import org.apache.kafka.common.Uuid

import java.util

class ControllerListClusterLinksResponseData(code: Short,
                                             message: String,
                                             linkEntries: util.List[ControllerListClusterLinksResponseData.LinkEntry]) {
  def errorCode(): Short = code
  def errorMessage(): String = message
  def links(): util.List[ControllerListClusterLinksResponseData.LinkEntry] = linkEntries
}

object ControllerListClusterLinksResponseData {
  class LinkEntry(id: Uuid, code: Short) {
    def linkId(): Uuid = id
    def errorCode(): Short = code
    override def toString: String = s"LinkEntry(linkId=$id, errorCode=$code)"
  }
}
