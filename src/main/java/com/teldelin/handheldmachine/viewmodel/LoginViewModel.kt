/*
 * Posts the login name and password as a form inside a coroutine tied to this view model and
 * parses the JSON reply. Only a reply with code 0 has an effect: the admin id is stored under
 * "token" in the default MMKV store, and the code is then posted to observers.
 */
package com.teldelin.handheldmachine.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.rxLifeScope
import com.tencent.mmkv.MMKV
import com.teldelin.handheldmachine.utils.URL
import org.json.JSONObject
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp

class LoginViewModel : ViewModel() {

    /**
     * Only ever receives 0. Any other code posts nothing, so observers hear nothing on a rejected
     * login.
     */
    var liveData = MutableLiveData<Int>()
    fun login(loginName: String, loginPwd: String) {
        rxLifeScope.launch {
            val login = RxHttp.postForm(URL.LOGIN)
                .add("loginName", loginName)
                .add("loginPwd", loginPwd)
                .toStr().await()
            login?.let {
                val json = JSONObject(it)
                val code = json.optInt("code")
                if (code == 0) {
                    val adminId = json.optJSONObject("data").optJSONObject("admin")
                        .optString("adminId")
                    // the admin id serves as the token, so it is not written to the log
                    Log.e("TAG", "login: success")
                    // The token is stored before the value is posted, so an observer reacting to
                    // success can already read it.
                    MMKV.defaultMMKV().encode("token", adminId)
                    liveData.postValue(code)
                }
            }
        }
    }
}
