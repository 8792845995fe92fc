/*
 * This activity hosts the navigation drawer, the toolbar and a fragment container whose content is
 * picked by route id through getFragment, the Router.Navigation callback. On creation it reads
 * shared preferences for an owner hash, a stored username and a token, passes them to Api, and
 * sets the drawer items to match the login state. It shows onboarding once, on the first launch.
 * Premium status is written by asynchronous callbacks from two sources: purchases from
 * BillingService that are checked through Api, and the active products on the loaded profile.
 * Fragments call back into this activity to change the toolbar, take over back presses and request
 * permissions.
 */
package com.privivex.app

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.privivex.app.fragments.EmptyFragment
import com.privivex.app.fragments.HomeFragment
import com.privivex.app.fragments.LoginFragment
import com.privivex.app.fragments.ProfileFragment
import com.privivex.app.fragments.SettingsFragment
import com.privivex.app.fragments.UpgradeFragment
import com.privivex.app.net.Api
import com.privivex.app.net.models.Profile
import com.privivex.app.utils.BillingService
import com.privivex.app.utils.Router
import com.privivex.app.utils.StringUtils
import com.android.billingclient.api.Purchase
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), Router.Navigation {

    // The two request codes tell results apart in onActivityResult and onRequestPermissionsResult;
    // every preference key lives in the file named PREFERENCES_NAME.
    companion object {
        const val PERMISSION_REQUEST = 1
        const val ON_BOARDING_REQUEST = 2
        const val PREFERENCES_NAME = "prefs"
        const val PREFERENCES_KEY_OWNER_HASH = "owner_hash"
        const val PREFERENCES_KEY_ON_BOARD_VIEWED = "on_board"
        const val PREFERENCES_KEY_TOKEN = "token"
        const val PREFERENCES_KEY_USERNAME = "username"
    }

    // Built in onCreate; reading it earlier throws because it is lateinit.
    lateinit var router: Router

    // An empty name means logged out; updateDrawer, openOnBoarding and loadProfile all test for
    // emptiness, and only setUser changes it.
    var currentUserName: String = ""
        private set
    // The profile and validation callbacks may finish in any order; loadProfile can only turn this
    // on, while validation overwrites it, so whichever finishes last decides.
    var hasPremium = false

    interface OnBackPressedListener {
        fun onBackPressed()
    }

    // When set, it replaces the default back handling except for closing an open drawer.
    private var onBackPressedListener: OnBackPressedListener? = null
    // Holds only the latest callback, so a second request made before the first result arrives
    // replaces the first callback.
    private var permissionsCallback: ((Boolean) -> Unit)? = null
    // Filled from a launching or new intent with ACTION_SEND or ACTION_SEND_MULTIPLE; nothing in
    // this class clears it.
    var shareIntent: Intent? = null
    // Replaced by the server profile after login and reset to an empty Profile when logged out.
    var profile = Profile()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that views inflate with it.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setSupportActionBar(toolbar)
        initDrawer()
        BillingService.init(this)
        // The router is created before the final route call and before any onboarding result can
        // reach onActivityResult.
        router = Router(R.id.mainFragment, supportFragmentManager, this)

        // This runs after setContentView because setUser changes the visibility of drawer views.
        checkPreferences()
        setupSocialButtons()
        setupNavigationButtons()

        // Both share actions are stored the same way; ACTION_SEND carries one item and
        // ACTION_SEND_MULTIPLE a list.
        if (intent.action == Intent.ACTION_SEND) {
            shareIntent = intent
        } else if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            shareIntent = intent
        }

        // First we use the router to route to the home screen ( Fragment )
        router.route(R.id.navigationHome)
    }

    private fun checkPreferences() {
        val prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        // The owner hash is generated once and saved, so Api gets the same value on every later
        // launch.
        var ownerHash = prefs.getString(PREFERENCES_KEY_OWNER_HASH, null)
        if (ownerHash == null) {
            ownerHash = StringUtils.generateRandomString()
            prefs.edit().putString(PREFERENCES_KEY_OWNER_HASH, ownerHash).apply()
        }
        Api.setOwnerHash(ownerHash)

        // A missing key falls back to an empty string, which setUser treats as logged out.
        val userName = prefs.getString(PREFERENCES_KEY_USERNAME, "")!!
        val token = prefs.getString(PREFERENCES_KEY_TOKEN, "")!!
        setUser(userName, token)

        // The flag is saved right after the launch, so onboarding shows only once even if the user
        // leaves it early.
        if (prefs.getBoolean(PREFERENCES_KEY_ON_BOARD_VIEWED, false) == false) {
            openOnBoarding()
            prefs.edit().putBoolean(PREFERENCES_KEY_ON_BOARD_VIEWED, true).apply()
        }

        // Subscriptions
        checkSubscriptions()
    }

    // Each button opens a URI taken from string resources with ACTION_VIEW, so the links can
    // change without code changes.
    private fun setupSocialButtons() {
        btnFacebook.setOnClickListener {
            val facebook = Intent(Intent.ACTION_VIEW)
            facebook.data = Uri.parse(getString(R.string.uri_facebook))
            startActivity(facebook)
        }
        btnTwitter.setOnClickListener {
            val twitter = Intent(Intent.ACTION_VIEW)
            twitter.data = Uri.parse(getString(R.string.uri_twitter))
            startActivity(twitter)
        }
    }

    private fun hideKeyboard() {
        // With no focused view the window token is null and no keyboard is hidden.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    fun addCustomActionBarView(view: View) {
        // Removing the view first lets callers re-add a view that is already in the toolbar
        // without adding it to the same parent twice.
        removeCustomActionBarView(view)
        toolbarCustomViewLayout.addView(view)
    }

    fun removeCustomActionBarView(view: View?) {
        if (view != null) {
            // indexOfChild returns -1 when the view is not a child, so unknown views are ignored.
            if (toolbarCustomViewLayout.indexOfChild(view) != -1)
                toolbarCustomViewLayout.removeView(view)
        }
    }

    private fun setupNavigationButtons() {
        // One listener serves every drawer item: feedback and onboarding start actions, and every
        // other view id is used as a route id.
        val navigationClick = View.OnClickListener {
            hideKeyboard()
            when (it.id) {
                R.id.navigationFeedback -> feedback()
                R.id.navigationOnBoarding -> openOnBoarding()
                else -> router.route(it.id)
            }

            // Finally we close the drawer.
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        navigationHome.setOnClickListener(navigationClick)
        navigationLogin.setOnClickListener(navigationClick)
        navigationSettings.setOnClickListener(navigationClick)
        navigationProfile.setOnClickListener(navigationClick)
        navigationOnBoarding.setOnClickListener(navigationClick)
        navigationFeedback.setOnClickListener(navigationClick)
        navigationUpgrade.setOnClickListener(navigationClick)
    }

    // Only share actions trigger a reroute; other new intents are ignored, and the activity's own
    // intent is not replaced.
    override fun onNewIntent(intent: Intent) {
        // This will only be set if the user selected our share app option

        if (intent.action == Intent.ACTION_SEND) {
            shareIntent = intent
            router.route(R.id.navigationHome)
        } else if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            shareIntent = intent
            router.route(R.id.navigationHome)
        }
    }

    /**
     * Init NavigationDrawer
     */
    private fun initDrawer() {
        // The toggle puts the drawer icon in the toolbar and opens or closes the drawer when it is
        // tapped.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // A second listener exists only to hide the keyboard once the drawer is fully open.
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                hideKeyboard()
            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        toggle.syncState()
    }

    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // The Elvis operator works because onBackPressed returns a non-null Unit, so the
            // lambda runs only when no listener is set. For example, with no listener, a back
            // press on Settings routes to Home, and a back press on Home finishes the activity.
            onBackPressedListener?.onBackPressed() ?: {
                if (router.current != R.id.navigationHome) {
                    router.route(R.id.navigationHome)
                } else {
                    finish()
                }
            }()
        }
    }

    private fun openOnBoarding() {
        val intent = Intent(this, OnBoardingActivity::class.java)
        // The extra tells onboarding whether a user is already signed in.
        intent.putExtra("logged", currentUserName.isNotEmpty())
        startActivityForResult(intent, ON_BOARDING_REQUEST)
    }

    private fun feedback() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.data = Uri.parse(getString(R.string.uri_feedback))
        try {
            // If no app can handle the chooser intent, a toast is shown instead of crashing.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_email_client_installed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getFragment(route: Int): Fragment {
        // Several ids map to the same fragment, any other id gives EmptyFragment, and each call
        // creates a new instance.
        return when (route) {
            R.id.navigationLogin, R.id.signUpFragment -> LoginFragment()
            R.id.navigationUpgrade, R.id.action_view_offers -> UpgradeFragment()
            R.id.navigationSettings -> SettingsFragment()
            R.id.navigationHome, R.id.messagesFragment -> HomeFragment()
            R.id.navigationProfile -> ProfileFragment()
            else -> EmptyFragment()
        }
    }

    // Both arguments are color resource ids resolved through ContextCompat. The title and
    // navigation icon use primary, and the toolbar background uses background.
    fun setToolbarColors(@ColorRes primary: Int, @ColorRes background: Int) {
        toolbar?.setTitleTextColor(ContextCompat.getColor(this, primary))
        toolbar?.setBackgroundColor(ContextCompat.getColor(this, background))

        // From Q onward the icon is tinted with BlendModeColorFilter, and older versions use the
        // PorterDuff overload; both use SRC_ATOP with the primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar?.navigationIcon?.colorFilter = BlendModeColorFilter(ContextCompat.getColor(this, primary), BlendMode.SRC_ATOP)
        } else {
            toolbar?.navigationIcon?.setColorFilter(ContextCompat.getColor(this, primary), PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful onboarding result opens login; a cancelled result leaves the current
        // screen.
        if (requestCode == ON_BOARDING_REQUEST && resultCode == RESULT_OK) {
            router.route(R.id.navigationLogin)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Passing null restores the default back behaviour.
    fun setOnBackPressedListener(onBackPressedListener: OnBackPressedListener?) {
        this.onBackPressedListener = onBackPressedListener
    }

    fun requestPermissions(permissionsList: Array<String>, callback: (Boolean) -> Unit) {
        // The callback is stored first so the permission result can reach it. Only permissions not
        // yet granted are requested; for example, with CAMERA already granted, [CAMERA,
        // RECORD_AUDIO] requests only RECORD_AUDIO. If all are granted, the callback runs at once.
        permissionsCallback = callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionsToRequest = mutableListOf<String>()
            permissionsList.forEach {
                if (checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(it)
                }
            }
            if (permissionsToRequest.isNotEmpty())
                requestPermissions(permissionsToRequest.toTypedArray(), PERMISSION_REQUEST);
            else
                callback(true)
        } else {
            // Below M, permissions are granted at install time, so the result is true.
            callback(true)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            // The first denied entry reports false once and stops the loop; an empty result array,
            // as from a cancelled request, also reports false.
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsCallback?.invoke(false)
                    return
                }
            }
            // if we reached here, we have all granted, unless the request was cancelled and came back empty
            permissionsCallback?.invoke(grantResults.isNotEmpty())
        }
    }

    private fun updateDrawer() {
        // When logged in, Profile and Settings are shown and Login is hidden; when logged out, the
        // opposite.
        val logged = currentUserName.length > 0

        if (logged) {
            navigationProfile.visibility = View.VISIBLE
            navigationSettings.visibility = View.VISIBLE
            navigationLogin.visibility = View.GONE
        } else {
            navigationProfile.visibility = View.GONE
            navigationSettings.visibility = View.GONE
            navigationLogin.visibility = View.VISIBLE
        }
    }

    // Api receives the token before loadProfile sends its request, and the drawer is updated right
    // away, before any network result arrives.
    private fun setUser(username: String, token: String) {
        currentUserName = username
        Api.setToken(token)
        updateDrawer()
        checkSubscriptions()
        loadProfile()
    }

    fun updateUser(username: String, token: String) {
        // The values are saved before setUser runs so that the next launch restores the same
        // login; apply writes to disk in the background.
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
                .putString(PREFERENCES_KEY_USERNAME, username)
                .putString(PREFERENCES_KEY_TOKEN, token)
                .apply()
        setUser(username, token)
    }

    // While logged out, the profile is reset and hasPremium is left unchanged.
    private fun loadProfile() {
        if (currentUserName.isNotEmpty()) {
            Api.getProfile()
                    .success { profile ->
                        hasPremium = this.hasPremium || profile.activeProducts.isNotEmpty()
                        this.profile = profile
                    }
                    .error { Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show() }
                    .execute()
        } else {
            this.profile = Profile()
        }
    }

    private fun checkSubscriptions() {
        // Only the last purchase in the list is checked, and its result matters only through
        // hasPremium; with no purchases, premium is turned off at once.
        BillingService.getUserSubscriptions { purchases ->
            if (purchases.isNotEmpty()) {
                val lastPurchase = purchases.last()
                validateSubscriptions(lastPurchase) { }
            } else {
                hasPremium = false
            }
        }
    }

    fun validateSubscriptions(purchase: Purchase, callback: (Boolean) -> Unit) {
        // Premium is true only when the expiry time is after now; for example, an expiry 1000 ms
        // in the future gives true and one 1 ms in the past gives false. On error, premium is set
        // to false and a toast is shown.
        Api.validateSubscription(purchase.originalJson)
                .success { subscription ->
                    hasPremium = subscription.expiryTimeMillis > System.currentTimeMillis()
                    callback(hasPremium)
                }
                .error {
                    hasPremium = false
                    callback(false)
                    Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
                }
                .execute()
    }
}
