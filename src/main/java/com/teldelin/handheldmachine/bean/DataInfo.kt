/*
 * Pairs a numeric code with a message that may be null.
 */
package com.teldelin.handheldmachine.bean

data class DataInfo(val code: Int, val msg: String?)
