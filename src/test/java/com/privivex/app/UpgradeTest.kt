/*
 * Robolectric tests of the upgrade screen and of premium status: which tariff pages are listed,
 * their prices, what their buttons do, and whether a Play purchase that the stub server validates
 * grants premium. Purchases are seeded through the BillingClient test hooks before an App is
 * created, so the app finds them at start, and are cleared after each test. The helpers open the
 * tariff pager and key its pages by name, build purchase JSON, and read the product ids the server
 * stored for USER.
 */
package com.privivex.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.privivex.app.fragments.LoginFragment
import com.privivex.app.net.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    /**
     * Removes purchases seeded with addPurchaseForTest, so one test's purchases are not seen by
     * the next.
     */
    @After
    fun clearPurchases() {
        BillingClient.clearPurchasesForTest()
    }

    /**
     * Opens the upgrade tab, idles until the pager has an adapter and every page is attached, then
     * keys each page by its tariff name; a repeated name keeps only the last page.
     */
    private fun tariffs(app: App): Map<String, View> {
        app.activity.findViewById<View>(R.id.navigationUpgrade).performClick()
        app.idle { app.activity.findViewById<ViewPager>(R.id.tariffList)?.adapter != null }
        val pager = app.activity.findViewById<ViewPager>(R.id.tariffList)
        app.idle { pager.childCount == pager.adapter!!.count }
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.tariffName).text.toString() }
    }

    private fun text(page: View, id: Int) = page.findViewById<TextView>(id).text.toString()

    /**
     * The toast count is taken before the click, so an older toast cannot satisfy the wait; the
     * wait also requires the tariff list to be visible again.
     */
    private fun toastAfterClick(app: App, button: View): String {
        val shown = ShadowToast.shownToastCount()
        button.performClick()
        app.idle { ShadowToast.shownToastCount() > shown && app.activity.findViewById<View>(R.id.tariffList).visibility == View.VISIBLE }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Null seeds no purchase; otherwise a monthly purchase made at the given time in milliseconds
     * is held before the app starts. The wait needs no running HTTP call and an idle main looper,
     * so validation has finished when this returns.
     */
    private fun startWith(purchaseTime: Long?): App {
        purchaseTime?.let { BillingClient.addPurchaseForTest(purchase("afs_premium_monthly", it)) }
        return App(user = USER).also { app ->
            app.idle { Api.client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        }
    }

    /**
     * Play-format purchase JSON with a fixed token; the stub Purchase parses this JSON and keeps
     * no signature, so "sig" is never read.
     */
    private fun purchase(sku: String, time: Long) =
        Purchase("""{"productId":"$sku","purchaseTime":$time,"purchaseToken":"t1"}""", "sig")

    /**
     * Holds every product the server recorded for USER, expired ones included, since the keys are
     * not filtered by expiry; getValue throws if the server has no such user.
     */
    private fun validated(app: App) = app.server.users.getValue(USER).subscriptions.keys

    @Test
    fun loggedOutListsFreeAndPremiumWithDefaultPrices() {
        val pages = tariffs(App())
        assertEquals(setOf("Free", "Premium"), pages.keys)
        assertEquals("0.99 USD / Month", text(pages.getValue("Premium"), R.id.btnTwoTitle))
        // 0.92 matches 10.99 / 12 = 0.9158, rounded to two places.
        assertEquals("0.92 USD / Month", text(pages.getValue("Premium"), R.id.btnOneTitle))
        assertEquals("10.99 USD billed annually", text(pages.getValue("Premium"), R.id.btnOneSubtitle))
    }

    @Test
    fun loggedInListsOnlyPremium() {
        assertEquals(setOf("Premium"), tariffs(App(user = USER)).keys)
    }

    @Test
    fun privateModeHelpOpensOnPremium() {
        val pages = tariffs(App())
        pages.getValue("Premium").findViewById<View>(R.id.privateModeLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.startsWith("In Private Mode"))
    }

    @Test
    fun eachPremiumButtonBuysItsOwnSkuAndTheStandInBuysNothing() {
        // The yearly product is already owned, so btnOne, which buys it, must show no toast, while
        // btnTwo ends in the google_account_needed toast.
        BillingClient.addPurchaseForTest(purchase("afs_premium_yearly", System.currentTimeMillis()))
        val app = App()
        val premium = tariffs(app).getValue("Premium")
        val toasts = ShadowToast.shownToastCount()
        premium.findViewById<View>(R.id.btnOne).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("the yearly SKU is owned: nothing to buy", toasts, ShadowToast.shownToastCount())
        assertEquals(app.activity.getString(R.string.google_account_needed), toastAfterClick(app, premium.findViewById(R.id.btnTwo)))
    }

    @Test
    fun freeButtonOpensLogin() {
        val app = App()
        tariffs(app).getValue("Free").findViewById<View>(R.id.btnOne).performClick()
        // Idles until LoginFragment fills the main container, then expects the router to be on the
        // sign-up entry.
        app.idle { app.activity.supportFragmentManager.findFragmentById(R.id.mainFragment) is LoginFragment }
        assertEquals(R.id.signUpFragment, app.activity.router.current)
    }

    @Test
    fun noPurchaseLeavesNoPremium() {
        val app = startWith(null)
        assertFalse(app.activity.hasPremium)
        assertTrue(validated(app).isEmpty())
    }

    @Test
    fun validatedPurchaseGivesPremium() {
        // The server sets expiry to purchaseTime plus one month, which is later than now, so the
        // product is active and the profile reports premium.
        val app = startWith(System.currentTimeMillis())
        assertTrue(app.activity.hasPremium)
        assertEquals(setOf("afs_premium_monthly"), validated(app))
    }

    @Test
    fun expiredPurchaseGivesNoPremium() {
        // 61 days back is 5,270,400,000 ms; one calendar month adds 28 to 31 days, so the expiry
        // already lies about a month in the past. The product is still stored, but it is not
        // active.
        val app = startWith(System.currentTimeMillis() - 61L * 24 * 3600 * 1000)
        assertFalse(app.activity.hasPremium)
        assertEquals(setOf("afs_premium_monthly"), validated(app))
    }

    @Test
    fun failedValidationShowsNoConnection() {
        val app = startWith(System.currentTimeMillis())
        // With the server stopped, a freshly built activity cannot validate the held purchase, so
        // it shows no_connection and grants no premium.
        app.server.stop()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.idle { ShadowToast.showedToast(restarted.getString(R.string.no_connection)) }
        assertFalse(restarted.hasPremium)
    }

    companion object {
        /**
         * The server's users map is keyed by this e-mail, which validated reads.
         */
        const val USER = "a@b.c"
    }
}
