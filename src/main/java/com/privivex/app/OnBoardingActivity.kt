/*
 * Shows the onboarding screen and reports back to the activity that started it: RESULT_OK when the
 * user taps login, RESULT_CANCELED when they close it.
 */
package com.privivex.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class OnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)

        // A missing "logged" extra counts as false, which leaves the login button visible; true
        // hides it.
        val logged = intent.getBooleanExtra("logged", false)

        val btnLogin = findViewById<Button>(R.id.btnOnBoardingLogin)
        btnLogin.visibility = if (logged) View.GONE else View.VISIBLE
        btnLogin.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        findViewById<Button>(R.id.btnOnBoardingClose).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
