package views

/**
 * Told how a BLE firmware upgrade advances and how it ends.
 */
interface UpgradeCallback {
    fun onFinished(result: Int)

    fun onProgress(value: Float)
}
