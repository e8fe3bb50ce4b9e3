/*
 * Connects a BillingClient when the screen is created and loads the server's product list into a
 * ListView. A tap queries that product's details and launches the purchase flow. Play reports the
 * outcome to the listener given to the builder, and that listener sends each purchased item to the
 * server's charge call. The items list is shared between the server callback that fills it and the
 * click handler that reads it by position.
 */
package kr.pelvara.common.payment

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.process
import kr.pelvara.common.util.processWithProgress

/**
 * Lists the server's products; a tap buys one through Play Billing, and a paid purchase is sent to
 * the server to charge the points.
 */
class PaymentActivity : RxAppCompatActivity() {
    private lateinit var billingClient: BillingClient
    /**
     * Stays empty until the server answers, and the list has no rows until then either, so a click
     * never reads past its end.
     */
    private var items: List<SkuItemDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        billingClient = BillingClient.newBuilder(this)
            .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()
        // Neither a finished setup nor a disconnect changes anything on the screen.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        val listView = findViewById<ListView>(R.id.listViewSku)
        listView.setOnItemClickListener { _, _, position, _ -> purchase(items[position]) }

        ApiClient.getChattingApi().getSkuNames().processWithProgress(this, { skus ->
            items = skus
            // Each row shows the product name, the formatted amount and the price, separated by
            // two spaces.
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                skus.map { "${it.skuName}  ${it.getFormatAmount()}  ${it.price}" })
        })
    }

    private fun purchase(item: SkuItemDto) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(item.skuName))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        // Only the first returned detail is used; an error response or an empty answer launches
        // nothing.
        billingClient.querySkuDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && !details.isNullOrEmpty()) {
                billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details[0]).build())
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed flow, or a null purchase list, sends nothing to the server.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            return
        }
        // Pending purchases are skipped; each PURCHASED one is charged through its own request.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
            ApiClient.getChattingApi().chargePurchase(PurchaseRequest(it.orderId, it.packageName, it.sku,
                it.purchaseTime, it.purchaseToken, it.purchaseState, it.developerPayload, it.isAcknowledged,
                it.isAutoRenewing, it.originalJson, it.signature)).process(this)
        }
    }
}
