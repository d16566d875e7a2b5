// Stand-in for the billing library's product details (its class `m`), which no registry here
// serves; the billing service itself is not rebuilt. Only the members the app calls.
package com.android.billingclient.api

/**
 * One product: a() description, b() free trial period, c() original price, d() price,
 * g() subscription period, h() title, i() type, "subs" or "inapp". Periods are ISO 8601 ("P1M").
 */
class m(private val title: String, private val description: String, private val type: String,
        private val originalPrice: String, private val price: String,
        private val subscriptionPeriod: String = "", private val freeTrialPeriod: String = "") {
    fun a(): String = description
    fun b(): String = freeTrialPeriod
    fun c(): String = originalPrice
    fun d(): String = price
    fun g(): String = subscriptionPeriod
    fun h(): String = title
    fun i(): String = type
}
