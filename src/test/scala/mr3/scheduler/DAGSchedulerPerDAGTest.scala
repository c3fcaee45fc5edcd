/*
 * Checks with JUnit the order that sortedQueueSeq gives the queues of a DAGSchedulerPerDAG as DAGs
 * start, have tasks fetched and completed, leave, and are dropped by reinitialize. It also checks
 * the exceptions thrown by two misuses. JUnit 4 creates a new instance for each test method, so
 * every test starts with a fresh scheduler.
 */
package mr3.scheduler

import mr3.api.DAGID
import mr3.api.common.MR3Conf
import mr3.api.dag.TaskLocationHintHostRack
import mr3.dag.{TaskAttemptID, TaskResource, WorkerTaskAttempt}
import org.junit.Assert._
import org.junit.Test

class DAGSchedulerPerDAGTest {
  private val scheduler = new DAGSchedulerPerDAG("default", new MR3Conf)
  private val (dag1, dag2, dag3) = (DAGID(1), DAGID(2), DAGID(3))

  private def request(dagId: DAGID, id: Int) = TaskAttemptLaunchRequest(
    TaskAttemptID(dagId, id), TaskResource(0), TaskLocationHintHostRack(Nil, Nil))

  /**
   * Tasks differ only by DAG and memory, because the attempt id is always 0.
   */
  private def task(dagId: DAGID, memoryMb: Int) =
    WorkerTaskAttempt(TaskAttemptID(dagId, 0), TaskResource(memoryMb))

  // starts the DAGs and enqueues one request for each, in the order given
  private def enqueued(dagIds: DAGID*): Unit = dagIds.foreach { dagId =>
    scheduler.dagStarted(dagId)
    scheduler.enqueue(Seq(request(dagId, 0)), dagId)
  }

  private def assertOrder(dagIds: DAGID*): Unit =
    // Maps each given DAG to its queue, so the arguments list the expected order. With no
    // arguments, the expected order is empty.
    assertEquals(dagIds.map(scheduler.getQueue), scheduler.sortedQueueSeq)

  @Test def startCreatesQueue(): Unit = {
    scheduler.dagStarted(dag1)
    assertEquals("dag_1", scheduler.getQueue(dag1).name)
    assertEquals(Seq(scheduler.getQueue(dag1)), scheduler.allQueues)
    assertOrder()
  }

  /**
   * Expects a DAG that was just enqueued, with nothing fetched, to come before dag1, which has 100
   * MB fetched.
   */
  @Test def enqueueKeepsOrderAndPutsNewDAGFirst(): Unit = {
    enqueued(dag1)
    scheduler.enqueue(Seq(request(dag1, 1), request(dag1, 2)), dag1)
    assertEquals(Seq(0, 1, 2).map(TaskAttemptID(dag1, _)), scheduler.getQueue(dag1).getTaskAttempts())
    scheduler.notifyTaskFetch(task(dag1, 100))
    enqueued(dag2)
    assertOrder(dag2, dag1)
  }

  /**
   * Expects dag1 to stay ahead after 50 MB is fetched for it, and to fall behind dag2 only after a
   * further 100 MB is fetched.
   */
  @Test def fetchResortsOnlyWhenPassing(): Unit = {
    enqueued(dag1, dag2)
    scheduler.notifyTaskFetch(task(dag2, 100))
    assertOrder(dag1, dag2)
    scheduler.notifyTaskFetch(task(dag1, 50))
    assertOrder(dag1, dag2)
    scheduler.notifyTaskFetch(task(dag1, 100))
    assertOrder(dag2, dag1)
  }

  /**
   * After fetches of 100 MB for dag1 and 200 MB for dag2, completing 150 MB for dag2 is expected
   * to move it ahead of dag1.
   */
  @Test def completionMovesDAGAhead(): Unit = {
    enqueued(dag1, dag2)
    scheduler.notifyTaskFetch(task(dag1, 100))
    scheduler.notifyTaskFetch(task(dag2, 200))
    assertOrder(dag1, dag2)
    scheduler.notifyTaskCompletion(task(dag2, 150))
    assertOrder(dag2, dag1)
  }

  @Test def leavingRemovesDAG(): Unit = {
    scheduler.dagStarted(dag1)
    enqueued(dag2, dag3)
    scheduler.dagLeaving(dag1)
    scheduler.notifyTaskFetch(task(dag2, 100))
    scheduler.notifyTaskCompletion(task(dag2, 100))
    scheduler.dagLeaving(dag2)
    assertOrder(dag3)
    assertEquals(Seq(scheduler.getQueue(dag3)), scheduler.allQueues)
  }

  @Test def reinitializeDropsAllDAGs(): Unit = {
    enqueued(dag1, dag2)
    scheduler.reinitialize()
    assertEquals(Nil, scheduler.allQueues)
    assertOrder()
    enqueued(dag1)
    assertOrder(dag1)
  }

  /**
   * Fetching for a DAG whose queue is empty should throw NoSuchElementException. A DAG leaving
   * while a fetched task is still uncompleted should throw AssertionError.
   */
  @Test def errorPaths(): Unit = {
    scheduler.dagStarted(dag1)
    assertThrows(classOf[NoSuchElementException], () => scheduler.notifyTaskFetch(task(dag1, 100)))
    scheduler.enqueue(Seq(request(dag1, 0)), dag1)
    scheduler.notifyTaskFetch(task(dag1, 100))
    assertThrows(classOf[AssertionError], () => scheduler.dagLeaving(dag1))
  }
}
