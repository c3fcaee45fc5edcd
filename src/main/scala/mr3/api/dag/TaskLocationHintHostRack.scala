package mr3.api.dag

/** The hosts and racks where a task attempt would rather run. */
case class TaskLocationHintHostRack(hosts: Seq[String], racks: Seq[String])
