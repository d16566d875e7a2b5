// Stand-in for the billing service, which is not rebuilt: it lists this app's products from the
// catalogue below; nothing is bought or granted, so every product stays unpaid.
package com.android.billingclient.api

object BillingClient {
    private val catalogue = listOf(
        m("Extreme", "All device types and unlimited history", "inapp", "€4.99", "€2.99"),
        m("Extreme subscription", "Everything in Extreme, renewed monthly", "subs", "€0.99", "€0.99", "P1M", "P7D"))

    /**
     * Fixed catalogue, unlike Play Billing's asynchronous product query.
     */
    fun queryProducts(): List<m> = catalogue
}
