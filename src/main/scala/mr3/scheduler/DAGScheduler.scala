package mr3.scheduler

import java.util.logging.Logger

import mr3.api.DAGID
import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.WorkerTaskAttempt

/** Keeps the task queues of the running DAGs and is told when their tasks are fetched and
  * completed.
  */
trait DAGScheduler {
  def reinitialize(): Unit

  def dagStarted(dagId: DAGID): Unit

  def dagLeaving(dagId: DAGID): Unit

  def enqueue(
      launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]],
      dagId: DAGID): Unit

  def notifyTaskFetch(workerTaskAttempt: WorkerTaskAttempt): Unit

  def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit

  def getQueue(dagId: DAGID): TaskAttemptQueue

  def allQueues: Seq[TaskAttemptQueue]
}

object DAGScheduler {
  val LOG: Logger = Logger.getLogger(classOf[DAGScheduler].getName)
}
