/*
 * Hosts a two-page bottom-navigation pager (text and files), loads clip data from the Api and
 * hands it to both page fragments as arguments. onViewCreated wires the BottomPagerNavigator and
 * swipe-to-refresh, then checks Wi-Fi and starts the first load; onRefresh reloads. After a
 * successful load, setupClipData stores the data and picks the page: the files page while a share
 * intent is pending, else the saved active tab. It also shows or hides a private-mode lock icon in
 * the action bar. isLoadingData keeps loads from overlapping, and onResume refreshes the Wi-Fi
 * label and checks for a shared intent.
 */
package com.privivex.app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivex.app.MainActivity
import com.privivex.app.R
import com.privivex.app.net.Api
import com.privivex.app.net.models.ClipData
import com.privivex.app.utils.BottomPagerNavigator
import com.privivex.app.utils.StringUtils
import com.privivex.app.widget.FontText
import com.privivex.app.widget.NoSwipeViewPager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeFragment : Fragment(),
    BottomPagerNavigator.BottomPagerInterface,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both page fragments are created once and reused by getItem; setupClipData gives each the
     * same argument Bundle.
     */
    private var fragmentText = HomeTextFragment()
    private var fragmentFiles = HomeFilesFragment()

    private lateinit var navigator: BottomPagerNavigator
    private var clipData: ClipData? = null
    /**
     * Lock icon, inflated on the first private-mode load and reused after that; onDetach removes
     * it from the action bar.
     */
    private var privateModeView: ImageView? = null
    /**
     * Set by loadClipData and cleared in both Api callbacks; internal, so other code in the module
     * can read it.
     */
    internal var isLoadingData = false
    /**
     * True when MainActivity holds a share intent, so that the next setupClipData opens the files
     * page instead of the saved tab; cleared right after that.
     */
    private var sharing = false

    override val itemCount: Int get() {
        return PAGES_COUNT
    }

    /**
     * Positions other than 0 and 1 get a new EmptyFragment on every call.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            PAGE_TEXT -> return fragmentText
            PAGE_FILES -> return fragmentFiles

            else -> return EmptyFragment()
        }
    }

    /**
     * The action bar title is hidden because onItemSelected writes the page name into this
     * layout's own title view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val mainActivity: AppCompatActivity = activity as AppCompatActivity
        mainActivity.supportActionBar?.setDisplayShowTitleEnabled(false)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //keep the original colors of the bottom navigation icons
        requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .itemIconTintList = null

        // The navigator links the bottom bar to the pager and uses this fragment for the page
        // count, the pages and selection callbacks.
        navigator = BottomPagerNavigator(
                requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation),
                requireView().findViewById<NoSwipeViewPager>(R.id.homePager),
                childFragmentManager,
                this
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener(this)

        // Shows the Wi-Fi status at once; setupClipData checks it again after the load.
        checkWifi()
        loadClipData()
    }

    /**
     * Redraws the tab items first, then sets the title; other positions keep the previous title.
     */
    override fun onItemSelected(position: Int) {
        setSelection(position)

        when (position) {
            PAGE_TEXT -> requireView().findViewById<TextView>(R.id.title)
                .text = getString(R.string.menu_text)
            PAGE_FILES -> requireView().findViewById<TextView>(R.id.title)
                .text = getString(R.string.menu_files)
        }
    }

    override fun onRefresh() {
        loadClipData()
    }

    override fun onResume() {
        super.onResume()

        (activity as MainActivity?)?.setToolbarColors(
            R.color.colorActionBarPrimary, R.color.colorActionBarBackground)
        // Wi-Fi state and the share intent are checked again on every resume.
        checkWifi()
        checkIntent()
    }

    /**
     * Only reads shareIntent and never clears it, so each resume while it is non-null switches to
     * the files page again.
     */
    private fun checkIntent() {
        val mainActivity: MainActivity = activity as MainActivity

        if (mainActivity.shareIntent != null) {
            sharing = true
            navigator.setCurrentPage(PAGE_FILES)
        }
    }

    /**
     * Only the Wi-Fi network is queried, so any other connection shows the no-connection text.
     */
    private fun checkWifi() {
        // Returns early when detached, because getString and getColor need a context.
        val ctx = context ?: return

        try {
            val cm = ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkInfo = cm?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            val desc = if(networkInfo != null && networkInfo.isConnected)
                    getString(R.string.connected)
                else
                    getString(R.string.no_connection)

            val color = ContextCompat.getColor(
                    ctx,
                    if (networkInfo != null && networkInfo.isConnected)
                        R.color.colorConnected
                    else
                        R.color.colorWarn)

            // Masks off the alpha byte to get a six-digit RGB hex for the HTML label, e.g.
            // 0xFF112233 becomes #112233.
            val hexColor = String.format("#%06X", 0xFFFFFF and color)

            view?.findViewById<TextView>(R.id.subtitle)?.text =
                    StringUtils.createSpannableFromHtml(getString(R.string.wifi_label, hexColor, desc))

        } catch (e: Exception)  {
            // Any failure hides the subtitle instead of showing a partial label.
            view?.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE
        }
    }

    private fun loadClipData() {

        // The keyboard is hidden even when a load is already running and the call returns.
        hideKeyboard(activity)

        if (isLoadingData)
            return

        isLoadingData = true

        // Both callbacks stop the refresh spinner and clear the flag; view and context are read
        // null-safely because the fragment may have lost them by the time the result arrives.
        Api.getClipData()
                .success {
                    setupClipData(it)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.let {it.isRefreshing = false }
                    isLoadingData = false
                }
                .error { error ->
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.let {it.isRefreshing = false}
                    context?.let { Toast.makeText(it, error.message, Toast.LENGTH_SHORT).show() }
                    isLoadingData = false
                }
                .execute()
    }

    /**
     * With no focused view, a new unattached View is used so that a view is always there to take
     * the window token from.
     */
    private fun hideKeyboard(activity: Activity?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        var view = activity?.currentFocus

        if (view == null)
            view = View(activity)

        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun setupClipData(clipData: ClipData) {

        val ctx = context
        // After scheduling the reattach the method still goes on, so the data is stored and the
        // pages are updated anyway.
        if (ctx == null) {
            // Fragment not attached to context, try to redraw it from scratch de-attaching and attaching it again
            fragmentManager?.run {
                beginTransaction().detach(this@HomeFragment).attach(this@HomeFragment).commit()
            }
        }

        this.clipData = clipData

        // The same Bundle instance goes to both page fragments under the key "clip_data".
        val clipBundle = Bundle()
        clipBundle.putParcelable("clip_data", clipData)

        fragmentText.setArguments(clipBundle)
        fragmentFiles.setArguments(clipBundle)

        // For example, with sharing true the files page (1) opens even when clipData.activeTab is
        // 0.
        navigator.setCurrentPage(if (sharing) PAGE_FILES else clipData.activeTab)
        sharing = false

        // isPrivateMode is an Int flag, and only the value 1 shows the lock.
        setPrivateMode(clipData.isPrivateMode)
        checkWifi()
    }

    /**
     * The lock layout is inflated with a null parent, hence the suppressed lint warning.
     */
    @SuppressLint("InflateParams")
    private fun setPrivateMode(isPrivateMode: Int) {
        if (isPrivateMode == 1) {
            val activity: MainActivity? = activity as MainActivity?
            if (activity != null) {
                // Inflated once, so later loads reuse the same view and click listener.
                if (privateModeView == null) {
                    privateModeView = activity.layoutInflater.inflate(R.layout.lock, null) as ImageView

                    privateModeView?.setOnClickListener {
                        activity.router.route(R.id.randomCodeFragment)
                    }
                }

                privateModeView?.visibility = View.VISIBLE
                activity.addCustomActionBarView(privateModeView!!)
            }
        } else {
            // Only hidden here; the view stays in the action bar until onDetach removes it.
            privateModeView?.visibility = View.GONE
        }
    }


    /**
     * privateModeView is null here if private mode never turned on.
     */
    override fun onDetach() {
        super.onDetach()

        (activity as MainActivity).removeCustomActionBarView(privateModeView)
    }

    fun hideBottomNavigation(hide: Boolean) {
        requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .visibility = if (hide) View.GONE  else View.VISIBLE
    }

    /**
     * Rebuilds every tab's item view from R.layout.bottom_navigation_item. The selected index gets
     * the on icon and the primary text color, the others get the off icon and the subtitle color.
     * Any index other than PAGE_TEXT gets the files icons.
     */
    private fun setSelection(position: Int) {
        //change icons
        val itemsCount = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .menu.size()
        for (i in 0 until itemsCount) {
            val menuItem = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                .menu.getItem(i)

            // Casts the bar's first child to BottomNavigationMenuView; the cast throws if the bar
            // is laid out differently.
            val menuView = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                .getChildAt(0) as BottomNavigationMenuView
            val itemView= menuView.getChildAt(i) as BottomNavigationItemView
            val layout = LayoutInflater.from(context)
                .inflate(R.layout.bottom_navigation_item, menuView, false)

            val iconRes = if (i == PAGE_TEXT)
                if (i == position) R.drawable.tabbar_text_on else R.drawable.tabbar_text_off
            else
                if (i == position) R.drawable.tabbar_files_on else R.drawable.tabbar_files_off

            layout.findViewById<ImageView>(R.id.icon)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), iconRes))

            val textColor = ContextCompat.getColor(requireContext(),
                    if (i == position) R.color.colorPrimary else R.color.colorSubtitle)
            val label = layout.findViewById<FontText>(R.id.label)
            label.setText(menuItem.title)
            label.setTextColor(textColor)
            // The old children are removed so the inflated layout replaces the default icon and
            // label instead of stacking on top of them.
            itemView.removeAllViews()
            itemView.addView(layout)
        }
    }

    /**
     * Page indexes are compared with bottom-menu item indexes in setSelection, so they follow the
     * menu order.
     */
    companion object {
        const val PAGES_COUNT = 2
        const val PAGE_TEXT = 0
        const val PAGE_FILES = 1
    }
}
