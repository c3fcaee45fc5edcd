/*
 * Runs two DAGs through a DAGSchedulerPerDAG in the order a scheduler is driven. Each DAG is
 * started and given one request, then each task is fetched, then each is completed, and finally
 * each DAG leaves. After every call, the names of the queues in sortedQueueSeq are printed, so the
 * effect of each step on the queue order can be seen.
 */
package mr3.scheduler

import mr3.api.DAGID
import mr3.api.common.MR3Conf
import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.{TaskAttemptID, TaskResource, WorkerTaskAttempt}

/** Serves two DAGs and prints the order of their queues, least loaded first, after each step. */
object DAGSchedulerExample {
  def main(args: Array[String]): Unit = {
    val scheduler = new DAGSchedulerPerDAG("default", new MR3Conf)
    def show(step: String): Unit =
      println(s"${step}: ${scheduler.sortedQueueSeq.map(_.name).mkString(", ")}")

    // dag_1 runs 2048 MB tasks, dag_2 runs 1024 MB tasks
    val tasks = Seq(DAGID(1), DAGID(2)).map { dagId =>
      // The memory is 2048 divided by the DAG's id, which gives 2048 MB for dag_1 and 1024 MB for
      // dag_2.
      WorkerTaskAttempt(TaskAttemptID(dagId, 1), TaskResource(2048 / dagId.id))
    }
    val hint = TaskLocationHintHostRack(Seq("host1"), Seq("rack1"))
    tasks.foreach { task =>
      val dagId = task.taskAttemptId.dagId
      scheduler.dagStarted(dagId)
      scheduler.enqueue(
        Seq(TaskAttemptLaunchRequest(task.taskAttemptId, task.taskResource, hint)), dagId)
      show(s"enqueue ${dagId}")
    }
    tasks.foreach { task =>
      scheduler.notifyTaskFetch(task)
      show(s"fetch ${task.taskAttemptId}, ${task.taskResource.memoryMb} MB")
    }
    tasks.foreach { task =>
      scheduler.notifyTaskCompletion(task)
      show(s"complete ${task.taskAttemptId}")
    }
    tasks.foreach { task =>
      scheduler.dagLeaving(task.taskAttemptId.dagId)
      show(s"leave ${task.taskAttemptId.dagId}")
    }
  }
}
