package mr3.api

/** A DAG's id; its toString names the DAG's task queue. */
case class DAGID(id: Int) {
  override def toString: String = s"dag_${id}"
}
