/*
 * Looks up a dispatch bill by a card id, uploads single photo files, and submits a bill's
 * verification with the device MAC address and image paths. Each request runs in a coroutine
 * scoped to this view model. Lookup and upload results go through the shared liveData and
 * pathResult fields, while every commit call returns its own LiveData. Replies are JSON objects
 * read with opt accessors, so missing keys become 0 or empty strings rather than exceptions.
 */
package com.teldelin.handheldmachine.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.rxLifeScope
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.teldelin.handheldmachine.bean.DataInfo
import com.teldelin.handheldmachine.bean.OrderBean
import com.teldelin.handheldmachine.bean.PicBean
import com.teldelin.handheldmachine.utils.URL
import org.json.JSONObject
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp

class MainViewModel : ViewModel() {
    /**
     * Posted only when a lookup returns code 0. A nonzero code leaves the last posted bill in
     * place.
     */
    val liveData = MutableLiveData<OrderBean>()
    /**
     * Every upload posts here once, whether it succeeds or fails. Each value carries the local
     * file path, so observers can match replies to files when several uploads overlap.
     */
    val pathResult = MutableLiveData<PicBean>()

    fun getData(nfcid: String) {
        rxLifeScope.launch {
            val queryByIdCard = RxHttp.postForm(URL.QUERY_BY_ID_CARD)
                .add("idcard", nfcid)
                .toStr().await()

            queryByIdCard?.let {
                val json = JSONObject(it)
                val code = json.optInt("code")
                if (code == 0) {
                    val data = json.optJSONObject("data")
                    // The key is read exactly as spelled here. If it is absent, status becomes 0
                    // and no error is raised.
                    val status = data.optInt("statuz")
                    val dispatchBillId = data.optString("dispatchBillId")
                    val billEndTime = data.optString("billEndTime")
                    val createTime = data.optString("createTime")
                    val planNo = data.optString("planNo")
                    val plateNo = data.optString("plateNo")
                    val saleClient = data.optString("saleClient")
                    val goodsName = data.optString("goodsName")
                    val billNumber = data.optString("billNumber")
                    val updateTime = data.optString("updateTime")
                    // The arguments are positional, so their order must follow the constructor's
                    // parameters, not the order of the reads above.
                    val orderBean = OrderBean(
                        status,
                        dispatchBillId,
                        billNumber,
                        planNo,
                        createTime,
                        billEndTime,
                        goodsName,
                        saleClient,
                        plateNo,
                        updateTime
                    )
                    liveData.postValue(orderBean)
                }
            }
        }

    }

    /**
     * A new LiveData is created for each call, so a caller sees only its own submission's outcome.
     * That outcome arrives after this method has already returned.
     */
    fun commit(dispatchBillId: String, picUpload: ArrayList<String>): MutableLiveData<DataInfo> {
        val result = MutableLiveData<DataInfo>()
        rxLifeScope.launch({
            val macAddress = DeviceUtils.getMacAddress()
            val params = mutableMapOf<String, Any>(
                "dispatchBillId" to dispatchBillId,
                "deviceId" to macAddress,
                "imgPaths" to picUpload
            )
            // postJson sends the map as one JSON body, with the path list as a single entry.
            val handleOrder =
                RxHttp.postJson(URL.HANDLE_ORDER)
                    .addAll(params)
                    .toStr().await()
            handleOrder?.let {
                val json = JSONObject(it)
                val code = json.optInt("code")
                val msg = json.optString("msg")
                // Nonzero codes are passed on together with the server message, leaving the caller
                // to decide how to treat a rejection.
                result.postValue(DataInfo(code, msg))
            }
        }, {
            // A request that fails has no server message to show
            result.postValue(DataInfo(-1, null))
        })
        return result
    }

    fun sendPicToServer(file: String) {
        rxLifeScope.launch({
            val uploadPic = RxHttp.postForm(URL.UPLOAD_PIC_TO_SERVER)
                .add("attachfile", FileUtils.getFileByPath(file))
                .add("filePath", "android")
                .toStr().await()
            uploadPic?.let {
                val jsonObject = JSONObject(it)
                val code = jsonObject.optInt("code")
                val msg = jsonObject.optString("msg")
                // This holds the server-side path on success and is an empty string when the key
                // is missing.
                val picPath = jsonObject.optString("data")
                LogUtils.e(it)
                pathResult.postValue(PicBean(code, msg, picPath, file))
            }
        }, {
            // If the request throws, -1, a fixed retry message and an empty path are posted, so
            // the observer still gets a reply for this file.
            pathResult.postValue(PicBean(-1, "请重新操作", "", file))
        })


    }
}
