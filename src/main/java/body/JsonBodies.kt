package body

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Request bodies of JSON objects for the HomgarClient calls that take a RequestBody. */
object JsonBodies {

    /**
     * The object's JSON text as a body of the given media type. [note] is the caller's label of the
     * text and [factory] the RequestBody companion the caller holds; neither changes the body.
     */
    @JvmStatic
    fun toRequestBody(json: JSONObject, note: String?, factory: RequestBody.Companion?, mediaType: MediaType?): RequestBody =
        json.toString().toRequestBody(mediaType)
}
