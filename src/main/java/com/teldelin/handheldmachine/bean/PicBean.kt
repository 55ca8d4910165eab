/*
 * Holds a numeric code and non-null msg, path and file strings.
 */
package com.teldelin.handheldmachine.bean

data class PicBean(val code: Int, val msg: String, val path: String, val file: String)
