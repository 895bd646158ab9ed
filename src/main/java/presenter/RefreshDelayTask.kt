package presenter

/**
 * Posted with a delay by the HTP115 panel: refreshes the state of the device at mid/addr.
 */
class RefreshDelayTask(
    private val presenter: HTP115Presenter,
    private val mid: String,
    private val addr: Int
) : Runnable {
    override fun run() {
        // The screen may be gone when the delay ends; then there is no view to bind to.
        if (presenter.view != null) {
            presenter.refreshDeviceStatus(mid, addr)
        }
    }
}
