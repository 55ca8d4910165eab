// Stand-in for RxHttp (rxhttp.wrapper.param.RxHttp, which RxHttp's annotation processor generates;
// the library is not served here). It hands on to OkHttp. The path is joined to
// URL.BASE_URL, or to the system property rxhttp.baseUrl where that is set.
package rxhttp.wrapper.param

import com.teldelin.handheldmachine.utils.URL
import java.io.File
import java.io.IOException
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RxHttp private constructor(private val path: String, private val json: Boolean) {
    private val params = LinkedHashMap<String, Any?>()

    fun add(key: String, value: Any?): RxHttp = apply { params[key] = value }

    fun addAll(map: Map<String, Any?>): RxHttp = apply { params.putAll(map) }

    /** Sends the request and returns the reply body; throws on a failed call. */
    fun execute(): String {
        val url = System.getProperty("rxhttp.baseUrl", URL.BASE_URL) + path
        val request = Request.Builder().url(url).post(body()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            return response.body!!.string()
        }
    }

    private fun body(): RequestBody = when {
        json -> JSONObject(params).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        params.values.any { it is File } -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            params.forEach { (key, value) ->
                if (value is File) addFormDataPart(key, value.name, value.asRequestBody("application/octet-stream".toMediaType()))
                else addFormDataPart(key, value.toString())
            }
        }.build()
        else -> FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value.toString()) } }.build()
    }

    companion object {
        private val client = OkHttpClient()

        @JvmStatic
        fun postForm(path: String) = RxHttp(path, false)

        @JvmStatic
        fun postJson(path: String) = RxHttp(path, true)
    }
}
