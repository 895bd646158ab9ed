package app.pipeline

/**
 * Told of each pipeline event.
 */
fun interface PipelineListener {
    fun onEvent(event: PipelineEvent)
}
