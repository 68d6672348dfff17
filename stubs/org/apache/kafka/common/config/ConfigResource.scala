// Stand-in for the host client library's config resource.
package org.apache.kafka.common.config

case class ConfigResource(resourceType: ConfigResource.Type, name: String)

object ConfigResource {
  sealed trait Type

  object Type {
    case object CLUSTER_LINK extends Type
  }
}
