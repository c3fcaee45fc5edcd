package mr3.scheduler

import mr3.api.DAGID
import mr3.api.common.MR3Conf
import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.WorkerTaskAttempt
import mr3.scheduler.DAGScheduler.LOG

import scala.collection.mutable

/** Every DAG has a queue in queueMap.
  * DAGs that have not yet enqueued any launch requests are stored in dagsWithoutEnqueue.
  * Once a DAG enqueues launch requests, it moves to statsMap, which records the memory
  * taken by its fetched but not yet completed tasks.
  *
  * sortedQueueSeq holds the queues of the DAGs in statsMap, ordered by that memory.
  */
private[scheduler] class DAGSchedulerPerDAG(containerGroupName: String, mr3Conf: MR3Conf)
    extends DAGScheduler {
  // all DAGs
  private[this] val queueMap = mutable.Map[DAGID, TaskAttemptQueue]()

  // DAGs that have not yet enqueued
  private[this] val dagsWithoutEnqueue = mutable.Set[DAGID]()

  // DAGs that have enqueued, with the memory of their fetched tasks
  // Only DAGSchedulerPerDAG can update it by adding or removing a DAG.
  private[this] val statsMap = mutable.Map[DAGID, Long]()

  assert((dagsWithoutEnqueue ++ statsMap.keys).toSet == queueMap.keys.toSet)

  // queues of the DAGs in statsMap, in ascending order of memory
  var sortedQueueSeq: Seq[TaskAttemptQueue] = Seq.empty

  assert(statsMap.size == sortedQueueSeq.size)

  final override def reinitialize(): Unit = {
    queueMap.clear()
    dagsWithoutEnqueue.clear()
    statsMap.clear()
    sortedQueueSeq = Seq.empty
  }

  final override def dagStarted(dagId: DAGID): Unit = {
    val queue = TaskAttemptQueue.createCommonTaskAttemptQueue(mr3Conf, dagId.toString)
    queueMap.put(dagId, queue)
    dagsWithoutEnqueue.add(dagId)
  }

  final override def dagLeaving(dagId: DAGID): Unit = {
    if (statsMap.isDefinedAt(dagId)) {
      assert(!dagsWithoutEnqueue.contains(dagId))
      val memory = statsMap(dagId)
      // Every fetched task of the DAG must have completed before it leaves.
      assert(memory == 0L, s"${dagId} ${memory} ${queueMap(dagId).getTaskAttempts()}")
      statsMap.remove(dagId)
      // Rebuilding drops the leaving DAG's queue so that sortedQueueSeq matches statsMap again.
      updateSortedQueueSeq()
    } else {
      assert(dagsWithoutEnqueue.contains(dagId))
      dagsWithoutEnqueue.remove(dagId)
    }
    queueMap.remove(dagId)
  }

  final override def enqueue(
      launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]],
      dagId: DAGID): Unit = {
    queueMap(dagId).enqueue(launchRequests)

    if (!statsMap.isDefinedAt(dagId)) {
      assert(dagsWithoutEnqueue.contains(dagId))
      dagsWithoutEnqueue.remove(dagId)
      statsMap.put(dagId, 0)
      // A new DAG starts at 0 MB, so putting it at the front keeps ascending order as long as no
      // DAG is below 0.
      sortedQueueSeq = queueMap(dagId) +: sortedQueueSeq
      LOG.info(s"DAGSchedulerPerDAG starts DAG ${dagId}")
    }
  }

  final override def notifyTaskFetch(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId
    // Throws if the DAG has not enqueued yet, so a task must be enqueued before it is fetched.
    val allocatedMemory = statsMap(dagId)
    val nextAllocatedMemory = allocatedMemory + workerTaskAttempt.taskResource.memoryMb
    // Re-sort only when this DAG's memory moves past another DAG's. With A=100, B=150 and a 100 MB
    // fetch for A, A becomes 200 and passes B (100 <= 150 < 200), so the order changes. With B=300
    // the order stands and the sort is skipped.
    val shouldUpdateSortedQueueSeq =
      statsMap.exists { case (dagId2, allocatedMemory2) =>
        allocatedMemory <= allocatedMemory2 &&
          allocatedMemory2 < nextAllocatedMemory && dagId != dagId2
      }
    statsMap.put(dagId, nextAllocatedMemory)

    if (shouldUpdateSortedQueueSeq) {
      updateSortedQueueSeq()
    }
  }

  final override def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId
    val allocatedMemory = statsMap(dagId)
    val nextAllocatedMemory = allocatedMemory - workerTaskAttempt.taskResource.memoryMb
    val shouldUpdateSortedQueueSeq =
      // Mirror of the fetch check: re-sort only if the drop moves this DAG below another DAG whose
      // memory lay in (next, current].
      statsMap.exists { case (dagId2, allocatedMemory2) =>
        nextAllocatedMemory < allocatedMemory2 &&
          allocatedMemory2 <= allocatedMemory && dagId != dagId2
      }
    statsMap.put(dagId, nextAllocatedMemory)

    if (shouldUpdateSortedQueueSeq) {
      updateSortedQueueSeq()
    }
  }

  private def updateSortedQueueSeq(): Unit = {
    // Ties keep the iteration order of statsMap.
    sortedQueueSeq = statsMap.toSeq.sortBy(_._2).map {
      case (dagId, _) => queueMap(dagId)
    }
  }

  final override def getQueue(dagId: DAGID): TaskAttemptQueue = queueMap(dagId)

  final override def allQueues: Seq[TaskAttemptQueue] = queueMap.values.toSeq
}
