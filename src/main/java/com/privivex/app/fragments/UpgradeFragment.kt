/*
 * Shows the upgrade screen: a pager of tariff cards and a purchase flow started from a card's
 * button. On every resume a new adapter is built. A free card is added only for guests, then
 * subscription details are fetched from BillingService and ownership of both plans is checked
 * before one premium card is added and the adapter is attached on the main thread. The fetched
 * details are kept in subscriptions, so a later tap can find the matching SkuDetails to launch
 * billing with. A finished purchase is passed to MainActivity for validation, and a valid one
 * routes to the referral screen.
 */
package com.privivex.app.fragments

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.privivex.app.MainActivity
import com.privivex.app.R
import com.privivex.app.utils.BillingService
import com.privivex.app.utils.TariffPagerTransformer
import com.android.billingclient.api.SkuDetails

class UpgradeFragment : Fragment(), UpgradeTariffFragment.OnTariffButtonClickListener {
    lateinit var adapter: TariffAdapter
    /**
     * Set by setupTariffs only when the billing lookup returns a non-empty list; until then a
     * premium tap finds no SkuDetails and launches nothing.
     */
    var subscriptions = emptyList<SkuDetails>()
    companion object {
        // Values for Tariff.type; onTariffButtonClick treats PREMIUM as a purchase and any other
        // type as a sign-up request.
        private const val FREE = 0
        private const val PREMIUM = 1
        const val ID_PREMIUM_MONTHLY = "afs_premium_monthly"
        const val ID_PREMIUM_YEARLY = "afs_premium_yearly"
        const val DEFAULT_CURRENCY_CODE = "USD"
        // Fallback prices used when a fetched price is zero; the yearly one is also divided by 12
        // for the per-month label.
        const val DEFAULT_COST_PREMIUM_MONTHLY = 0.99F
        const val DEFAULT_COST_PREMIUM_YEARLY = 10.99F
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Needed so onCreateOptionsMenu is called for this fragment and can empty the toolbar
        // menu.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_upgrade, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item, so no menu entries show while this screen is open.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.setToolbarColors(R.color.colorActionBarPrimaryDark, R.color.colorActionBarBackgroundDark)
        // Runs on each resume, so the adapter and its cards are rebuilt whenever the screen
        // returns to view.
        setupTariffs()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the loading spinner white; BlendModeColorFilter exists only from API 29, so older
        // versions use the PorterDuff overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
            requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable.colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP)
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        // The true argument makes the pager draw pages in reverse order while
        // TariffPagerTransformer animates them.
        requireView().findViewById<ViewPager>(R.id.tariffList).setPageTransformer(true, TariffPagerTransformer())
    }

    /**
     * True only when MainActivity is present and reports a non-empty user name; a missing activity
     * or a null name both give false.
     */
    private fun isLoggedIn(): Boolean {
        val currentUserName: CharSequence? = (activity as MainActivity?)?.currentUserName
        return if (currentUserName != null) {
            currentUserName.isNotEmpty()
        } else {
            false
        }
    }

    private fun setupTariffs() {
        // A new adapter on the child fragment manager replaces the one from any earlier resume.
        adapter = TariffAdapter(childFragmentManager)
        if (!isLoggedIn()) {
            adapter.addTariff(UpgradeTariffFragment.Tariff(
                FREE,
                getString(R.string.tarif_free_name),
                getString(R.string.tariff_free_max_files),
                getString(R.string.tariff_free_max_file_size),
                getString(R.string.tariff_free_storage_time),
                false,
                getString(R.string.tariff_free_button_title),
                getString(R.string.tariff_free_button_subtitle),
                "",
                ""
            )
            )
        }
        // Asynchronous lookup of both plans. An empty result returns early, so no premium card is
        // added and the adapter is never attached. Later steps read the monthly plan from index 0
        // and the yearly plan from index 1.
        BillingService.getSkuDetails(arrayListOf(ID_PREMIUM_MONTHLY, ID_PREMIUM_YEARLY)) { subscriptions ->
            if (subscriptions.isEmpty()) {
                return@getSkuDetails
            }
            this.subscriptions = subscriptions
            // The two ownership checks are nested so both answers are known before the card is
            // built.
            BillingService.hasOwned(ID_PREMIUM_MONTHLY) { gpPremiumMonthlyOwned ->
                BillingService.hasOwned(ID_PREMIUM_YEARLY) { gpPremiumYearlyOwned ->
                    val profile = (activity as MainActivity?)?.profile
                     // A plan counts as owned if the profile lists it among active products or the
                     // billing client reports it owned.
                     val premiumMonthlyOwned =
                            profile?.activeProducts?.contains(ID_PREMIUM_MONTHLY) == true || gpPremiumMonthlyOwned
                    val premiumYearlyOwned =
                            profile?.activeProducts?.contains(ID_PREMIUM_YEARLY) == true || gpPremiumYearlyOwned
                    // Prices arrive in micros: 990000 divided by 1000000 gives 0.99, formatted as
                    // "0.99"; a zero amount falls back to the default cost.
                    val priceMonthly =
                            String.format("%.2f", if (subscriptions.isNotEmpty() && subscriptions[0].priceAmountMicros != 0L) subscriptions[0].priceAmountMicros.toFloat().div(1000000) else DEFAULT_COST_PREMIUM_MONTHLY)
                    val priceYearly =
                            String.format("%.2f", if (subscriptions.isNotEmpty() && subscriptions[1].priceAmountMicros != 0L) subscriptions[1].priceAmountMicros.toFloat().div(1000000) else DEFAULT_COST_PREMIUM_YEARLY)
                    // Monthly equivalent of the yearly price: 10990000 micros gives 10.99, divided
                    // by 12 is about 0.9158, shown as "0.92".
                    val priceYearlyPerMonth = String.format("%.2f", if (subscriptions.isNotEmpty() && subscriptions[1].priceAmountMicros != 0L) subscriptions[1].priceAmountMicros.toFloat().div(1000000).div(12) else DEFAULT_COST_PREMIUM_YEARLY.div(12))
                        // Pairs the per-month figure with the yearly plan's currency code, for
                        // example "0.92 USD / Month".
                        val yearButtonTitle = "${priceYearlyPerMonth} ${if (subscriptions.isEmpty()) {
                        DEFAULT_CURRENCY_CODE
                    } else {
                        subscriptions[1].priceCurrencyCode
                    }} / Month"
                        // Shows the full annual charge unless the yearly plan is already owned; in
                        // that case it shows the owned label.
                        val yearButtonSubtitle = if (!premiumYearlyOwned) {
                        "${priceYearly} ${if (subscriptions.isEmpty()) {
                        DEFAULT_CURRENCY_CODE
                    } else {
                        subscriptions[1].priceCurrencyCode
                    }} billed annually"
                    } else {
                        getString(R.string.tariff_owned)
                    }
                    val priceMonthButtonTitle = "${priceMonthly} ${if (subscriptions.isEmpty()) {
                        DEFAULT_CURRENCY_CODE
                    } else {
                        subscriptions[0].priceCurrencyCode
                    }} / Month"
                        val priceMonthButtonSubtitle = if (!premiumMonthlyOwned) {
                        getString(R.string.tariff_premium_monthly_subtitle)
                    } else {
                        getString(R.string.tariff_owned)
                    }

                    // One premium card holds both options. The first title and subtitle pair
                    // labels the yearly button and the second labels the monthly one, matching
                    // onTariffButtonClick, which treats btnTwo as monthly.
                    adapter.addTariff(
                            UpgradeTariffFragment.Tariff(
                                PREMIUM,
                                getString(R.string.tariff_premium_name),
                                getString(R.string.tariff_premium_max_files),
                                getString(R.string.tariff_premium_max_file_size),
                                getString(R.string.tariff_premium_storage_time),
                                true,
                                yearButtonTitle,
                                yearButtonSubtitle,
                                priceMonthButtonTitle,
                                priceMonthButtonSubtitle
                            )
                    )
                    // Posting to the main looper runs the view changes on the UI thread, whatever
                    // thread ran the billing callback. Attaching the adapter last shows the
                    // finished list of cards at once.
                    Handler(Looper.getMainLooper()).post {
                        requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                                View.GONE
                        requireView().findViewById<ViewPager>(R.id.tariffList).adapter = adapter
                    }

                }
            }
        }
    }

    /**
     * For PREMIUM with a connected billing client, the chosen plan is bought only if it is not
     * already owned; any other type routes to sign-up.
     */
    override fun onTariffButtonClick(tariff: UpgradeTariffFragment.Tariff, buttonId: Int) {
        when (tariff.type) {
            PREMIUM -> {
                if (BillingService.isConnected) {
                    // btnTwo selects the monthly plan; any other button id selects the yearly
                    // plan.
                    val sku = if (buttonId == R.id.btnTwo) {
                        ID_PREMIUM_MONTHLY
                    } else {
                        ID_PREMIUM_YEARLY
                    }
                    // If the plan is already owned, the callback does nothing; otherwise the
                    // spinner replaces the pager while billing runs.
                    return BillingService.hasOwned(sku) { hasOwned ->
                        if (!hasOwned) {
                            requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                                View.VISIBLE
                            requireView().findViewById<ViewPager>(R.id.tariffList).visibility =
                                View.GONE
                            // Matched by SKU string, so list order does not matter here; if
                            // nothing matches, skuDetail is null and billing is not launched.
                            val skuDetail: SkuDetails? = subscriptions.firstOrNull { it.sku == sku }
                            try {
                                skuDetail?.let {
                                    // The callback restores the pager. A non-null purchase goes to
                                    // MainActivity for validation, and a true result routes to the
                                    // referral screen. A null purchase shows the
                                    // google_account_needed toast.
                                    BillingService.launchBilling(it, activity!!) { purchase ->
                                        requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                                            View.GONE
                                        requireView().findViewById<ViewPager>(R.id.tariffList).visibility =
                                            View.VISIBLE
                                        if (purchase != null) {
                                            (activity as MainActivity?)?.let {
                                                it.validateSubscriptions(purchase) {
                                                    if (it) {
                                                        (activity as MainActivity?)?.router?.route(R.id.referralFragment)
                                                    }
                                                }
                                            }
                                        } else {
                                            Toast.makeText(
                                                context,
                                                R.string.google_account_needed,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Exceptions thrown while starting billing, including from
                                // activity!! when the fragment is detached, are only printed.
                                e.printStackTrace()
                            }
                        }
                    }
                } else {
                    // Without a billing connection, the google_account_needed message is shown and
                    // nothing else happens.
                    Toast.makeText(context, getString(R.string.google_account_needed), Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                (activity as MainActivity?)?.router?.route(R.id.signUpFragment)
            }
        }
    }


    /**
     * Pages appear in the order they were added; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only
     * the visible page resumed.
     */
    inner class TariffAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragmentList: MutableList<UpgradeTariffFragment> = mutableListOf()
        /**
         * Creates the page fragment at once. notifyDataSetChanged is never called, so tariffs must
         * be added before the adapter is set on the pager.
         */
        fun addTariff(tariff: UpgradeTariffFragment.Tariff) {
            fragmentList.add(UpgradeTariffFragment.newInstance(tariff))
        }
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
           return fragmentList.size
        }

        /**
         * Returns the adapter's own list object, typed as read-only, not a copy.
         */
        fun getFragments(): List<UpgradeTariffFragment> {
            return fragmentList
        }
    }

}
