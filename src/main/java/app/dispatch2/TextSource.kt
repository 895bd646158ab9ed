package app.dispatch2

import app.text.FileUtils
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import java.io.File
import org.json.JSONObject

/**
 * TextManager's loads: kind 7 emits the app language's private text from its file; kind 8 stores a
 * loaded English text.
 */
class TextSource(@JvmField val kind: Int) : ObservableOnSubscribe<JSONObject>, Consumer<JSONObject> {

    override fun subscribe(emitter: ObservableEmitter<JSONObject>) =
        emitFile(emitter, "text_" + Business.language + "_private.json")

    override fun accept(value: JSONObject) {
        TextManager.englishText = value
        Logger.logError("GlobalTextUtils", "initEnglishText finish")
    }

    companion object {
        /**
         * Emits the named file of the language dir parsed as JSON. A missing file emits nothing at
         * all, while read and parse failures go to onError.
         */
        @JvmStatic
        fun emitFile(emitter: ObservableEmitter<JSONObject>, name: String) {
            try {
                val file = File(FileUtils.getLanguageDir() + name)
                if (file.exists()) {
                    emitter.onNext(JSONObject(file.readText(Charsets.UTF_8)))
                }
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }
}
