// Stand-in for RxHttp's coroutine calls (not served here): toStr() gives the reply body as a String,
// and await() runs the call off the main thread.
package rxhttp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.wrapper.param.RxHttp

class Await<T>(private val call: () -> T) {
    suspend fun await(): T = withContext(Dispatchers.IO) { call() }
}

fun RxHttp.toStr(): Await<String> = Await { execute() }
