/*
 * Wraps Google Play Billing in a singleton that is also its own purchase listener. init builds the
 * client once and connects. A successful setup runs restore and loads product details into an
 * in-memory map, which the price and buy methods read. Purchase results arrive in
 * onPurchasesUpdated, which consumes tip purchases and reruns restore. restore acknowledges
 * subscriptions, stores the owned plan and its token in shared preferences, and may clear the
 * covered flag. Ad-free status combines that flag with a timed gift stored as an expiry timestamp,
 * and changes reach onChange and the listeners on the main thread.
 */
package com.brivetor.player.monetize

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.brivetor.player.data.AccountSync
import com.brivetor.player.data.PlaylistManager
import com.brivetor.player.firebase.RemoteConfigManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Abonelik/bağış katmanı — Google Play Billing sarmalayıcısı.
 *
 * Reklam kaldırma ([isAdFree]) = Premium kapsamı ([isPremium]) veya
 * süreli ad-free hediyesi ([grantGift]).
 *
 * Bağış: tüketilebilir tek seferlik ([TIPS]) — kapsamı etkilemez.
 */
object Billing : PurchasesUpdatedListener {

    const val MONTHLY = "monthly"

    const val YEARLY = "yearly"
    const val FAMILY_MONTHLY = "family_monthly"
    const val FAMILY_YEARLY = "family_yearly"
    /**
     * These lists decide which IDs loadProducts queries as SUBS or INAPP, and which purchases
     * restore and consumeTips treat as subscriptions or tips. An ID missing from them is never
     * loaded, so its price is null and buying it returns false.
     */
    val SUBS = listOf(MONTHLY, YEARLY, FAMILY_MONTHLY, FAMILY_YEARLY)
    val TIPS = listOf("tip_1", "tip_5", "tip_10", "tip_50", "tip_100")

    /**
     * Main dispatcher, so callbacks launched here run on the UI thread; SupervisorJob keeps one
     * failing child from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Durum değişince: abonelik sahipliği veya ürün listesi güncellendi. */
    var onChange: (() -> Unit)? = null

    /** Bağış tüketimi başarılı olduğunda. */
    var onTip: (() -> Unit)? = null

    /**
     * onPurchasesUpdated has no context of its own and uses this one; while it is null, purchase
     * updates do not trigger restore.
     */
    private var appContext: Context? = null
    /**
     * Built only on the first init; later init calls reuse it and only retry the connection.
     */
    internal var client: BillingClient? = null
    /**
     * Holds subscription and tip details keyed by product ID. It stays empty until the first
     * successful setup, so buy and the price lookups fail before then.
     */
    private val products = mutableMapOf<String, ProductDetails>()
    /**
     * Copy-on-write, so notifyChange can iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun init(context: Context) {
        appContext = context.applicationContext
        if (client == null) {
            // Pending purchases are allowed through the library but are skipped later by the
            // PURCHASED filters in restore and consumeTips.
            client = BillingClient.newBuilder(context.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
        connect(context.applicationContext)
    }

    /**
     * Does nothing when there is no client or it is already ready. A disconnect is not retried
     * here; the next init, buy or restore call reconnects.
     */
    private fun connect(context: Context) {
        val c = client ?: return
        if (c.isReady) return
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Restore and the product load run only when the result code is OK; a failed setup
                // does nothing until connect is called again.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    restore(context)
                    loadProducts()
                }
            }
            override fun onBillingServiceDisconnected() { /* bir sonraki çağrıda yeniden bağlanılır */ }
        })
    }

    /**
     * Uses two queries because subscriptions and one-time products need different product types.
     * Results are merged into products, and IDs missing from a response keep any earlier entry.
     */
    private fun loadProducts() = scope.launch {
        val c = client ?: return@launch
        val subs = QueryProductDetailsParams.newBuilder()
            .setProductList(SUBS.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
            }).build()
        c.queryProductDetails(subs).productDetailsList?.forEach { products[it.productId] = it }
        val tips = QueryProductDetailsParams.newBuilder()
            .setProductList(TIPS.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
            }).build()
        c.queryProductDetails(tips).productDetailsList?.forEach { products[it.productId] = it }
        notifyChange()
    }

    /**
     * Launching on the main scope means callers on any thread get their callbacks on the main
     * thread. Each listener is wrapped in runCatching so one that throws does not stop the rest,
     * but onChange is not wrapped.
     */
    internal fun notifyChange() {
        scope.launch {
            onChange?.invoke()
            listeners.forEach { runCatching { it.invoke() } }
        }
    }

    /** Abonelik/ürün değişimini dinle. */
    fun addListener(l: () -> Unit) { if (!listeners.contains(l)) listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Reklam kaldırma aktif mi? (Premium veya süreli hediye) */
    fun isAdFree(context: Context): Boolean = isPremium(context) || adFreeLeftMs(context) > 0

    /**
     * Hediyeli ad-free'nin kalan süresi (ms).
     */
    fun adFreeLeftMs(context: Context): Long {
        // Expiry minus now: an expiry at 10:00 checked at 09:00 gives 3,600,000. A missing key
        // gives a negative value, which is clamped to 0. The upper clamp to giftMs means that if
        // the remote hours drop from 3 to 1, a stored 3 h remainder counts as 1 h.
        val left = prefs(context).getLong(KEY_AD_FREE_UNTIL, 0L) - System.currentTimeMillis()
        // Uzaktan ayardaki süre kısalsa bile eski kayıt uzatmasın.
        return left.coerceIn(0L, giftMs(context))
    }

    /**
     * 3 × 3,600,000 = 10,800,000 ms.
     */
    const val GIFT_MS = 3 * 3600000L

    /** Uzaktan ayardaki saatten hediye süresi (ms). */
    fun giftMs(context: Context): Long =
        RemoteConfigManager
            .rewardedGiftHours(context) * 3600000L

    /**
     * Bu cihaza süreli ad-free hediyesi verir.
     */
    fun grantGift(context: Context) {
        // Overwrites any earlier expiry with now + giftMs, so a second grant restarts the gift
        // instead of adding to it.
        prefs(context).edit()
            .putLong(KEY_AD_FREE_UNTIL, System.currentTimeMillis() + giftMs(context))
            .apply()
        Ads.onAdFreeChanged(context)
        notifyChange()
    }

    /**
     * Premium kapsamı bayrağı. Premium → reklam yok.
     */
    fun isPremium(context: Context): Boolean =
        prefs(context).getBoolean(KEY_COVERED, false)

    /**
     * Ads is told only when the device is still ad-free after the write. Turning coverage off with
     * 0 ms of gift left makes isAdFree false, so Ads is not called.
     */
    fun setCovered(context: Context, covered: Boolean) {
        prefs(context).edit().putBoolean(KEY_COVERED, covered).apply()
        if (isAdFree(context)) Ads.onAdFreeChanged(context)
        notifyChange()
    }

    /**
     * Both values are written only by restore, from the first purchased subscription, and are null
     * when there is none.
     */
    fun ownedProduct(context: Context): String? = prefs(context).getString(KEY_PRODUCT, null)

    fun purchaseToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /** Ürünün gösterilecek yerel fiyatı. */
    fun price(plan: String): String? = offer(plan)
        ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice

    /**
     * Reads the first pricing phase of the offer chosen by offer(); 1,000,000 micros equal one
     * unit of the currency.
     */
    fun priceMicros(plan: String): Long? = offer(plan)
        ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros

    /**
     * Tips use one-time offer details; the result is null until the ID is loaded.
     */
    fun tipPrice(id: String): String? =
        products[id]?.oneTimePurchaseOfferDetails?.formattedPrice

    /**
     * Prefers the base-plan offer (offerId null) and falls back to the first offer. Returns null
     * when the product is not loaded or has no subscription offers.
     */
    private fun offer(plan: String) = products[plan]?.subscriptionOfferDetails?.let { offers ->
        offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
    }

    /**
     * When the client is not ready or the product or offer is not loaded, it calls init to
     * reconnect and returns false, so the caller must try again later. True only means the flow
     * launched; the outcome arrives in onPurchasesUpdated.
     */
    fun buy(activity: Activity, plan: String): Boolean {
        val c = client
        val details = products[plan]
        val offerToken = offer(plan)?.offerToken
        if (c == null || !c.isReady || details == null || offerToken == null) {
            init(activity)
            return false
        }
        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)
        val flowBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(paramsBuilder.build()))
        // Aboneyken plan değişimi → mevcut aboneliği yükselt/indir (kalan
        // süre oransal).
        val existingToken = purchaseToken(activity)
        val existingPlan = ownedProduct(activity)
        // A replacement is requested only when a token is stored for a different plan; buying the
        // stored plan again launches a plain flow.
        if (existingToken != null && existingPlan != plan) {
            flowBuilder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(existingToken)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build())
        }
        val result = c.launchBillingFlow(activity, flowBuilder.build())
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Uses the same readiness fallback as buy, but needs no offer token and requests no
     * replacement.
     */
    fun buyTip(activity: Activity, id: String): Boolean {
        val c = client
        val details = products[id]
        if (c == null || !c.isReady || details == null) {
            init(activity)
            return false
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details).build()))
            .build()
        return c.launchBillingFlow(activity, params).responseCode ==
            BillingClient.BillingResponseCode.OK
    }

    /**
     * ITEM_ALREADY_OWNED is handled like OK so restore can re-sync an existing purchase, and all
     * other codes are ignored. Tips come from the delivered list, while restore queries
     * subscriptions again itself.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK
            || result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            purchases?.let { scope.launch { consumeTips(it) } }
            appContext?.let { restore(it) }
        }
    }

    /** Bağış alımlarını tüketir; başarılı her tüketimde [onTip] çağrılır. */
    private suspend fun consumeTips(list: List<Purchase>) {
        val c = client ?: return
        // Only PURCHASED items that include a tip ID are consumed. Each one is awaited in turn, so
        // two tips give two onTip calls. A failed consume stays owned and is retried by restore's
        // INAPP query.
        list.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                it.products.any { p -> p in TIPS }
        }.forEach { p ->
            val result = CompletableDeferred<BillingResult>().also {
                c.consumeAsync(ConsumeParams.newBuilder()
                    .setPurchaseToken(p.purchaseToken).build()) { r, _ -> it.complete(r) }
            }.await()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onTip?.invoke()
            }
        }
    }

    /** Ne cihazda abonelik ne hesapta oturum varsa yerel kapsam kaldırılır. */
    internal fun shouldClearLocalCoverage(hasSubscription: Boolean, hasAccount: Boolean): Boolean =
        !hasSubscription && !hasAccount

    /** Sahipsiz (acknowledge edilmemiş) alımları onayla + durumu yerelleştir. */
    fun restore(context: Context) = scope.launch {
        // If the client is not ready, this starts a connection and exits; a successful setup then
        // calls restore again.
        val c = client?.takeIf { it.isReady } ?: run { connect(context); return@launch }

        // Turns the callback API into a suspend call that resumes once the library completes the
        // deferred.
        suspend fun queryPurchases(type: String): Pair<BillingResult, List<Purchase>> {
            val deferred = CompletableDeferred<Pair<BillingResult, List<Purchase>>>()
            c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
                deferred.complete(result to list)
            }
            return deferred.await()
        }

        val (subsResult, allActiveSubPurchases) = queryPurchases(BillingClient.ProductType.SUBS)
        // If the query fails, the stored product, token and covered flag stay as they were.
        if (subsResult.responseCode != BillingClient.BillingResponseCode.OK) return@launch

        // Beklemedeki (pending) alımlar atlanır — yalnız PURCHASED olanlar.
        val purchased = allActiveSubPurchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

        // Acknowledgements run one at a time and their results are not checked. A purchase that
        // fails stays unacknowledged and is picked up again by the next restore.
        purchased.filter { !it.isAcknowledged }.forEach { p ->
            val ack = CompletableDeferred<BillingResult>()
            c.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.purchaseToken).build()) { ack.complete(it) }
            ack.await()
        }
        // Only the first matching purchase is stored. With none, both keys are written as null,
        // which removes them.
        val sub = purchased.firstOrNull { p -> p.products.any { it in SUBS } }
        prefs(context).edit()
            .putString(KEY_PRODUCT, sub?.products?.firstOrNull { it in SUBS })
            .putString(KEY_TOKEN, sub?.purchaseToken)
            .apply()
        val hasDeviceLicense = sub != null
        val hasAccountLicense =
            PlaylistManager.getRefreshToken(context).isNotEmpty()
        // restore only clears the covered flag and never sets it. It is cleared only when the
        // device has no subscription and the refresh token is empty.
        if (shouldClearLocalCoverage(hasDeviceLicense, hasAccountLicense)) {
            prefs(context).edit().putBoolean(KEY_COVERED, false).apply()
        }
        notifyChange()
        // Cihazı hesaba arka planda kaydet.
        launch(Dispatchers.IO) {
            AccountSync.registerDevice(context)
        }
        // Bekleyen bağış alımlarını tüket.
        val (inAppResult, allInApp) = queryPurchases(BillingClient.ProductType.INAPP)
        if (inAppResult.responseCode == BillingClient.BillingResponseCode.OK) {
            consumeTips(allInApp)
        }
    }

    /**
     * A single private prefs file holds all of this object's stored state.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("iptv_billing", Context.MODE_PRIVATE)

    private const val KEY_PRODUCT = "product"

    private const val KEY_TOKEN = "token"

    /** Premium kapsamı bayrağı. */
    private const val KEY_COVERED = "covered"
    /** Hediyeli ad-free'nin bitiş zaman damgası (ms). */
    private const val KEY_AD_FREE_UNTIL = "ad_free_until"
}
