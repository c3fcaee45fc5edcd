/*
 * Holds one DAG's launch requests in a buffer that only enqueue appends to. It reports their task
 * attempt ids in the order they arrived, and the companion's factory builds a queue from a name.
 */
package mr3.scheduler

import mr3.api.common.MR3Conf
import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.TaskAttemptID

import scala.collection.mutable

/** One DAG's queue of launch requests, in the order they were enqueued. */
class TaskAttemptQueue(val name: String) {
  private[this] val requests =
    mutable.ArrayBuffer[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]()

  def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit =
    requests ++= launchRequests

  /**
   * map builds a new collection, so enqueues made after this call do not change a sequence already
   * returned.
   */
  def getTaskAttempts(): Seq[TaskAttemptID] = requests.map(_.taskAttemptId).toSeq
}

object TaskAttemptQueue {
  def createCommonTaskAttemptQueue(mr3Conf: MR3Conf, name: String): TaskAttemptQueue =
    new TaskAttemptQueue(name)
}
