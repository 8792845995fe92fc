/*
 * Shows a sign-in screen that logs a user in with email and password or through Facebook, then
 * opens the messages screen. On the email path, a click runs checkForm and then Api.login. If that
 * login fails with a server Error, Api.register is tried with the same fields, and a successful
 * registration runs login again. On the Facebook path, LoginManager's result reaches
 * callbackManager through onActivityResult, the callback fetches id and email with a Graph
 * request, and Api.loginFB is called. Both paths hand the email and the returned token to
 * MainActivity.updateUser; failures are shown in the single error label through setError.
 */
package com.privivex.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.privivex.app.MainActivity
import com.privivex.app.R
import com.privivex.app.net.Api
import com.privivex.app.net.models.Error
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.android.synthetic.main.fragment_login.view.*

class LoginFragment : Fragment(), View.OnClickListener {

    // Created in onCreate, before any activity result can arrive, so onActivityResult can use it
    // without a null check.
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerFBCallback()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item so no toolbar menu shows while this screen is visible;
        // setHasOptionsMenu(true) in onCreateView makes this method run.
        menu.clear()

    }

    private fun registerFBCallback() {
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                getFBEmail(loginResult.accessToken)
            }

            // Cancelling the Facebook dialog leaves the screen unchanged.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(context, exception.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        })
    }

    // Asks the Graph API only for the id and email fields. If the profile returns no email, a
    // toast is shown and no login is attempted.
    private fun getFBEmail(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(accessToken) { json, _ ->
            val email = if (json?.has("email") == true) json.getString("email")
            else {
                context?.let { Toast.makeText(it, R.string.fb_no_email_passed, Toast.LENGTH_SHORT).show() }
                null
            }

            // Email is non-null only when json was non-null, so json.getString("id") here does not
            // meet a null object.
            if (email != null) {
                loginWithFb(accessToken.token, email, json.getString("id"))
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,email")
        request.parameters = parameters
        request.executeAsync()
    }

    private fun loginWithFb(token: String, email: String, id: String) {
        Api.loginFB(token, email, id)
                .success {
                    view?.btnLogin?.isEnabled = true
                    (activity as MainActivity?)?.let { mainActivity ->
                        mainActivity.updateUser(email, it.token ?: throw NullPointerException())
                        // Runs only if the hosting activity still exists; the token must be
                        // present, otherwise the success handler throws.
                        mainActivity.router.route(R.id.messagesFragment)
                    }
                }.error {
                    view?.btnLogin?.isEnabled = true
                    if (it is Error)
                        setError(it.error, null)
                    else
                        setError(getString(R.string.network_error), null)
                }.execute()
    }

    // Forwarding to callbackManager is what lets the Facebook login result reach the callback
    // registered in registerFBCallback.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun hideKeyboard(activity: Activity?) {
        val imm: InputMethodManager? = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity?.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        // With no input method service, imm is null and nothing happens.
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().btnLogin.setOnClickListener(this)
        requireView().btnLoginFacebook.setOnClickListener(this)
        // From Android N the mode argument is required; older versions only have the one-argument
        // form.
        requireView().termsAndPolicy.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(getString(R.string.agreement), Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(getString(R.string.agreement))
        // Without this movement method, links in the agreement text would render but not respond
        // to taps.
        requireView().termsAndPolicy.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(view: View) {
        // The keyboard is hidden before either button's action so it does not cover the error
        // label or the next screen.
        hideKeyboard(activity)

        if (view == requireView().btnLogin)
            login()
        else if (view == requireView().btnLoginFacebook) {
            // Asking for "email" is what lets getFBEmail receive the address later.
            LoginManager.getInstance().logInWithReadPermissions(this, mutableListOf("public_profile", "email"))
        }
    }

    private fun login() {
        if (view != null && checkForm()) {
            // Disabled until the success or error handler runs, so repeated taps cannot send
            // overlapping requests.
            requireView().btnLogin.isEnabled = false
            val emailStr = requireView().email.text.toString().trim()

            Api.login(
                    email = emailStr,
                    password = requireView().password.text.toString()
            )
                    .success {
                        view?.btnLogin?.isEnabled = true
                        (activity as MainActivity?)?.let { mainActivity ->
                            mainActivity.updateUser(emailStr, it.token
                                    ?: throw NullPointerException())
                            mainActivity.router.route(R.id.messagesFragment)
                            // Clears the password so it is not left in the field when the user
                            // returns to this screen.
                            view?.password?.setText("")
                        }
                    }.error {
                        view?.btnLogin?.isEnabled = true
                        // A failed login falls back to registering the same credentials
                        if (it is Error)
                            register(it.error)
                        else
                            setError(getString(R.string.network_error), null)
                    }.execute()
        }
    }

    // errorOld holds the error message from the failed login attempt.
    private fun register(errorOld: String?) {
        if (view == null) return
        requireView().btnLogin.isEnabled = false
        val emailStr = requireView().email.text.toString().trim()
        Api.register(
                email = emailStr,
                password = requireView().password.text.toString()
        )
                .success {
                    // Registration succeeded, so the same credentials are submitted again through
                    // login.
                    login()
                }.error {
                    view?.btnLogin?.isEnabled = true
                    if (it is Error)
                        it.error.apply {
                            // "Username is already taken" means the account exists, so the earlier
                            // login error is more useful to show than the registration error.
                            when (this) {
                                "Username is already taken" -> setError(errorOld, null)
                                else -> setError(this, null)
                            }
                        }
                    else
                        setError(getString(R.string.network_error), null)
                }.execute()
    }

    // Password length is the only check. setError("") first resets the colours and hides old
    // messages, so earlier warnings do not persist.
    private fun checkForm(): Boolean {
        setError("", null)

        // The length is counted without trimming. For example, "abc12" (5 characters) fails and
        // "abc123" (6) passes.
        if (requireView().password.text.length < PASS_MIN_LENGTH) {
            setError(getString(R.string.short_password), requireView().passwordLabel)
            return false
        }

        return true
    }

    // The errorLabel parameter is the label to colour as a warning, while requireView().errorLabel
    // is the message view. A null or empty message resets both field labels and hides the message,
    // and with no context nothing changes.
    private fun setError(message: String?, errorLabel: TextView?) {
        context?.let {
            if (!message.isNullOrEmpty()) {
                requireView().errorLabel.text = message
                requireView().errorLabel.visibility = View.VISIBLE
                errorLabel?.setTextColor(ContextCompat.getColor(it, R.color.colorWarn))
            } else {
                requireView().emailLabel.setTextColor(ContextCompat.getColor(it, R.color.colorNormal))
                requireView().passwordLabel.setTextColor(ContextCompat.getColor(it, R.color.colorNormal))
                requireView().errorLabel.visibility = View.GONE
            }
        }
    }

    // Applied on every resume, so the toolbar takes these colours each time this screen returns to
    // the front.
    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.setToolbarColors(R.color.colorActionBarPrimaryDark, R.color.colorActionBarBackgroundDark)
    }

    companion object {
        /**
         * Minimum password length accepted by checkForm.
         */
        const val PASS_MIN_LENGTH = 6
    }

}
