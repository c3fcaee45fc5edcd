package mr3.api.common

/** The configuration that a scheduler is created with. The scheduler reads no setting yet. */
class MR3Conf
