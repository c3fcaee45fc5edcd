package mr3.dag

import mr3.api.DAGID

case class TaskAttemptID(dagId: DAGID, id: Int)

case class TaskResource(memoryMb: Int)

/** A task attempt that a worker fetched. */
case class WorkerTaskAttempt(taskAttemptId: TaskAttemptID, taskResource: TaskResource)
