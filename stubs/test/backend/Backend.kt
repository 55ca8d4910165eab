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
    private val users = data.getJSONArray("users")
    private val bills = data.getJSONArray("bills")
    val uploads = LinkedHashMap<String, ByteArray>()

    /** Starts on a free port and returns the base URL that the app's paths are joined to. */
    fun start(): String {
        server.dispatcher = this
        server.start()
        return server.url("/wap").toString()
    }

    fun stop() = server.shutdown()

    val requestCount get() = server.requestCount

    fun bill(dispatchBillId: String): JSONObject? =
        objects(bills).firstOrNull { it.getString("dispatchBillId") == dispatchBillId }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val reply = when (request.requestUrl!!.encodedPath) {
            "/wap/login" -> login(form(request))
            "/wap/dispatchBill/queryByIdcard" -> queryByIdcard(form(request))
            "/wap/uploadAttachFile" -> upload(request)
            "/wap/dispatchBill/verificationBill" -> verify(JSONObject(request.body.readUtf8()))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString())
    }

    private fun login(form: Map<String, String>): JSONObject {
        val user = objects(users).firstOrNull { it.getString("loginName") == form["loginName"] }
        if (user == null || user.getString("loginPwd") != form["loginPwd"]?.lowercase()) return failure("用户名或密码错误")
        val admin = JSONObject().put("adminId", user.getString("adminId")).put("loginName", user.getString("loginName"))
        return success("登录成功", JSONObject().put("admin", admin))
    }

    private fun queryByIdcard(form: Map<String, String>): JSONObject {
        val idcard = form["idcard"]?.lowercase() ?: return failure("缺少卡号")
        val bill = objects(bills).firstOrNull { it.getString("idcard").lowercase() == idcard }
            ?: return failure("该卡没有绑定派车单")
        return success("查询成功", JSONObject(bill.toString()).apply { remove("idcard") })
    }

    private fun upload(request: RecordedRequest): JSONObject {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return failure("没有收到文件")
        var folder = "upload"
        var file: Pair<String, ByteArray>? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name == "attachfile" && fileName != null && bytes.isNotEmpty()) file = fileName to bytes
                if (name == "filePath") folder = String(bytes)
            }
        }
        val (fileName, bytes) = file ?: return failure("没有收到文件")
        val path = "/$folder/${uploads.size + 1}_$fileName"
        uploads[path] = bytes
        return success("上传成功", path)
    }

    private fun verify(body: JSONObject): JSONObject {
        val bill = bill(body.optString("dispatchBillId")) ?: return failure("派车单不存在")
        when (bill.getInt("statuz")) {
            3, 4 -> {
                bill.put("statuz", bill.getInt("statuz") + 1)
                bill.put("deviceId", body.optString("deviceId"))
                bill.put("imgPaths", body.optJSONArray("imgPaths") ?: JSONArray())
                return success("核验成功", null)
            }
            in Int.MIN_VALUE..2 -> return failure("没有一次过磅，无法装车核验")
            else -> return failure("已经二次过磅，无法装车核验")
        }
    }

    private fun form(request: RecordedRequest): Map<String, String> {
        val url = ("http://form/?" + request.body.readUtf8()).toHttpUrl()
        return url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun success(msg: String, data: Any?) = JSONObject().put("code", 0).put("msg", msg).put("data", data ?: JSONObject.NULL)

    private fun failure(msg: String) = JSONObject().put("code", 1).put("msg", msg)
}
