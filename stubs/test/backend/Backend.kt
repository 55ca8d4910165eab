// Stand-in for the app's backend server (not available here): serves the four calls under /wap
// over HTTP on this machine through okhttp's MockWebServer. It keeps users, bills and uploads,
// starting from backend.json beside it, and computes each reply from the request and that state.
package backend

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Backend : Dispatcher() {
    private val server = MockWebServer()
    private val data = JSONObject(javaClass.getResource("backend.json")!!.readText())
    private val bills get() = objects(data.getJSONArray("bills"))
    val uploads = LinkedHashMap<String, ByteArray>()
    val requestCount get() = server.requestCount

    /** Starts on a free port and returns the base URL that the app's paths are joined to. */
    fun start(): String {
        server.dispatcher = this
        server.start()
        return server.url("/wap").toString()
    }

    fun stop() = server.shutdown()

    fun bill(dispatchBillId: String) = bills.firstOrNull { it.getString("dispatchBillId") == dispatchBillId }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val reply = when (request.requestUrl!!.encodedPath) {
            "/wap/login" -> login(form(request))
            "/wap/dispatchBill/queryByIdcard" -> queryByIdcard(form(request)["idcard"].orEmpty())
            "/wap/uploadAttachFile" -> upload(request)
            "/wap/dispatchBill/verificationBill" -> verify(JSONObject(request.body.readUtf8()))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(reply.toString())
    }

    private fun login(form: Map<String, String>): JSONObject {
        val user = objects(data.getJSONArray("users")).firstOrNull { it.getString("loginName") == form["loginName"] }
        if (user == null || user.getString("loginPwd") != form["loginPwd"]) return reply(1, "用户名或密码错误")
        return reply(0, "登录成功", JSONObject().put("admin", JSONObject().put("adminId", user.getString("adminId"))))
    }

    private fun queryByIdcard(idcard: String): JSONObject {
        val bill = bills.firstOrNull { it.getString("idcard").equals(idcard, ignoreCase = true) }
            ?: return reply(1, "该卡没有绑定派车单")
        return reply(0, "查询成功", JSONObject(bill.toString()).apply { remove("idcard") })
    }

    private fun upload(request: RecordedRequest): JSONObject {
        val parts = HashMap<String, Pair<String?, ByteArray>>()
        val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isNotEmpty()) MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                parts[name] = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) to part.body.readByteArray()
            }
        }
        val (fileName, bytes) = parts["attachfile"] ?: return reply(1, "没有收到文件")
        if (fileName == null || bytes.isEmpty()) return reply(1, "没有收到文件")
        val path = "/${parts["filePath"]?.second?.let { String(it) } ?: "upload"}/${uploads.size + 1}_$fileName"
        uploads[path] = bytes
        return reply(0, "上传成功", path)
    }

    private fun verify(body: JSONObject): JSONObject {
        val bill = bill(body.optString("dispatchBillId")) ?: return reply(1, "派车单不存在")
        val statuz = bill.getInt("statuz")
        if (statuz < 3) return reply(1, "没有一次过磅，无法装车核验")
        if (statuz > 4) return reply(1, "已经二次过磅，无法装车核验")
        bill.put("statuz", statuz + 1).put("deviceId", body.optString("deviceId"))
            .put("imgPaths", body.optJSONArray("imgPaths") ?: JSONArray())
        return reply(0, "核验成功")
    }

    private fun form(request: RecordedRequest): Map<String, String> {
        val url = ("http://form/?" + request.body.readUtf8()).toHttpUrl()
        return url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
    }

    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

    private fun reply(code: Int, msg: String, data: Any? = null) = JSONObject().put("code", code).put("msg", msg).put("data", data)
}
