package app.util

/** HomgarRepo's store for downloaded upgrade files; tag names it in the log when writing one fails. */
class UpgradeFileHolder {
    val tag: String = UpgradeFileHolder::class.java.simpleName
}
