// Stand-in for the broker's logging trait; it hands on to java.util.logging.
package kafka.utils

import java.util.logging.{Level, Logger}

trait Logging {
  private lazy val logger = Logger.getLogger(getClass.getName)

  def debug(msg: => String): Unit = logger.log(Level.FINE, () => msg)

  def warn(msg: => String): Unit = logger.log(Level.WARNING, () => msg)

  def error(msg: => String, e: => Throwable): Unit = logger.log(Level.SEVERE, e, () => msg)
}
