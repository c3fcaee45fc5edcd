package mr3.scheduler

import mr3.dag.{TaskAttemptID, TaskResource}

/** A request to launch one task attempt, with a location hint of type T. */
case class TaskAttemptLaunchRequest[T](
    taskAttemptId: TaskAttemptID,
    taskResource: TaskResource,
    locationHint: T)
