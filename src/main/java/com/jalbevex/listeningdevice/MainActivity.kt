/*
 * Hosts the navigation graph and the app-rating prompt in one activity. On first start, the splash
 * stays up while MainViewModel reports loading, and navigation setup waits 3 seconds; later starts
 * set it up at once. goFurther picks the start destination from purchase state and the saved age,
 * shows the bottom bar only on three screens, and watches appRateState to show a rating dialog
 * throttled by counters in shared preferences. Accepting the dialog runs the Play in-app review
 * flow.
 */
package com.jalbevex.listeningdevice

import android.os.Bundle
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.jalbevex.listeningdevice.viewmodels.BillingViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import kotlinx.coroutines.delay

class MainActivity : AppCompatActivity() {

    private lateinit var mainViewModel: MainViewModel
    /**
     * Built when the activity object is constructed, which relies on App.onCreate having already
     * stored the application for App.context.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(App.context)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Obtained before super.onCreate so the keep-on-screen lambda below can read it.
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // This must run before super.onCreate. The splash stays up only on first start and while
        // appIsLoading is true.
        val splashScreen = installSplashScreen()
        // The lambda is polled while the splash is shown and returning false lets it close, so on
        // later starts it closes at once.
        splashScreen.setKeepOnScreenCondition {
            if (sp.getBoolean("SP_first_start", true))
                mainViewModel.appIsLoading.value
            else false
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (sp.getBoolean("SP_first_start", true))
            // lifecycleScope cancels this coroutine when the activity is destroyed, so the delayed
            // setup is dropped if that happens within the 3000 ms.
            lifecycleScope.launchWhenCreated {
                delay(3000)
                goFurther()
            }
        else goFurther()
    }

    private fun goFurther() {
        val billingViewModel = ViewModelProvider(this)[BillingViewModel::class.java]
        val hostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = hostFragment.navController
        val graph = navController.navInflater.inflate(R.navigation.nav_graph)
        sp.edit().putBoolean("SP_only_opened", true).apply()

        // Not purchased opens purchases_fragment; purchased with no saved age (default -1) opens
        // age_fragment; otherwise hearing_aid_fragment.
        if (billingViewModel.appPurchased()) {
            val chosenAge = sp.getInt("SP Chosen Age", -1)
            if (chosenAge == -1) graph.setStartDestination(R.id.age_fragment)
            else graph.setStartDestination(R.id.hearing_aid_fragment)
        } else graph.setStartDestination(R.id.purchases_fragment)
        // The start destination is set on the inflated graph before assigning it, since assigning
        // the graph navigates to its start destination.
        navController.graph = graph

        val navView = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        navView.setupWithNavController(navController)

        navController.addOnDestinationChangedListener { _: NavController,
                                                        destination: NavDestination,
                                                        _: Bundle? ->
            val bottomBar = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
            // The bottom bar shows only on these three destinations; every other screen hides it
            // with GONE.
            when (destination.id) {
                R.id.recorder_fragment -> bottomBar.visibility = VISIBLE
                R.id.hearing_aid_fragment -> bottomBar.visibility = VISIBLE
                R.id.settings_fragment -> bottomBar.visibility = VISIBLE
                else -> bottomBar.visibility = GONE
            }
        }
        mainViewModel.appRateState.observe(this) {
            if (it && checkIfRateNeedsToShow()) {
                showAlertForRateApp()
                // Reset to false so the same true value is not acted on again, for example when a
                // new observer receives the last value.
                mainViewModel.setAppRateState(false)
            }
        }
    }

    /**
     * Returns whether to show the prompt and, when true, records that showing, so it belongs right
     * before the dialog is shown. Schedule by count: 0 shows at once and sets count 1; 1 waits 24
     * h (86_400_000 ms) and sets 2; 2 and 3 wait 72 h (259_200_000 ms) and increment; 4 waits 72
     * h, shows a last time and turns SP_RA_NEED off. That makes at most five prompts; larger
     * counts return false.
     */
    private fun checkIfRateNeedsToShow(): Boolean {
        if (!sp.getBoolean("SP_RA_NEED", true)) return false

        val timeCurrent = System.currentTimeMillis()
        val lastShownTime = sp.getLong("SP_RA_LAST_SHOWN", 0L)
        val timeLimitFirst = 86_400_000L
        val timeLimitLast = 259_200_000L
        val countShown = sp.getInt("SP_RA_COUNT_SHOWN", 0)

        return when (countShown) {
            1 -> {
                // Example: first shown at time t, a check at t+23 h returns false, and one at t+24
                // h returns true and sets count 2.
                if (timeCurrent >= lastShownTime + timeLimitFirst) {
                    sp.edit().putInt("SP_RA_COUNT_SHOWN", countShown + 1).apply()
                    sp.edit().putLong("SP_RA_LAST_SHOWN", timeCurrent).apply()
                    true
                } else false
            }
            2, 3, 4 -> {
                if (timeCurrent >= lastShownTime + timeLimitLast) {
                    if (countShown == 4) sp.edit().putBoolean("SP_RA_NEED", false).apply()
                    else {
                        sp.edit().putInt("SP_RA_COUNT_SHOWN", countShown + 1).apply()
                        sp.edit().putLong("SP_RA_LAST_SHOWN", timeCurrent).apply()
                    }
                    true
                } else false
            }
            0 -> {
                sp.edit().putInt("SP_RA_COUNT_SHOWN", 1).apply()
                sp.edit().putLong("SP_RA_LAST_SHOWN", timeCurrent).apply()
                true
            }
            else -> false
        }
    }

    /**
     * Cancelling writes nothing to preferences, so the timed schedule keeps running after "next
     * time".
     */
    private fun showAlertForRateApp() {
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(R.string.rate_us_title)
            .setMessage(R.string.rate_us_description)
            .setPositiveButton(R.string.rate_us_i_love_it) { _, _ ->
                rateUp()
            }
            .setNegativeButton(R.string.rate_us_next_time) { dialog, _ ->
                dialog.cancel()
            }
        val dialog = dialogBuilder.create()
        dialog.show()
        // Button colors are set after show() because AlertDialog creates its buttons only then;
        // before that getButton returns null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ResourcesCompat.getColor(resources, R.color.color_rate_app_text, null)
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ResourcesCompat.getColor(resources, R.color.color_rate_app_text, null)
        )
    }

    /**
     * Requests review info asynchronously and launches the review flow on success. When that flow
     * completes, the prompt is turned off whether or not a review was left, since the Play API
     * does not report that. A failed request only logs, leaving the schedule running.
     */
    private fun rateUp() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { reviewManagerRequest ->
            if (reviewManagerRequest.isSuccessful) {
                val reviewInfo = reviewManagerRequest.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    sp.edit().putBoolean("SP_RA_NEED", false).apply()
                }
            } else {
                Log.d(
                    "RateUpException",
                    "reviewError ${reviewManagerRequest.exception}"
                )
            }
        }
    }

    companion object {
        private const val TAG =  "MainActivityTAG"
    }
}
