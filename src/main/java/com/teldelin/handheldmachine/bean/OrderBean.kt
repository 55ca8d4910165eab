/*
 * Carries one bill's status code plus its id, number, plan, times, goods, client and plate
 * strings, none nullable.
 */
package com.teldelin.handheldmachine.bean

data class OrderBean(
    val statuz: Int,
    val dispatchBillId: String,
    val billNumber: String,
    val planNo: String,
    val billTime: String,
    val billEndTime: String,
    val goodsName: String,
    val saleClient: String,
    val plateNo: String,
    val updateTime: String
)
