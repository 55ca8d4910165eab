/*
 * Holds the base server address, the relative endpoint paths used for requests, and a photo
 * permission request code.
 */
package com.teldelin.handheldmachine.utils

object URL {
    const val BASE_URL = "https://handheld.example:8443/wap"
    const val UPLOAD_PIC_TO_SERVER = "/uploadAttachFile"
    const val QUERY_BY_ID_CARD = "/dispatchBill/queryByIdcard"
    const val LOGIN = "/login"
    const val HANDLE_ORDER = "/dispatchBill/verificationBill"
    const val REQUEST_CODE_PERMISSION_TAKE_PHOTO = 0x0001
}
