/*
 * Shows a subscription paywall. Weekly and monthly buttons are filled from SKU details observed on
 * the activity-scoped BillingViewModel, purchases are started through that model, and the screen
 * closes when the model reports a finished purchase. The "SP_first_start" preference decides which
 * exit controls appear and, together with a remote-config mode, whether MainViewModel's app-rate
 * state is set. Back press, the close icon, continue-with-free and a successful purchase all end
 * in close(), which routes navigation from the first-start, "SP_only_opened" and "SP Chosen Age"
 * preferences.
 */
package com.jalbevex.listeningdevice.ui.fragments.purchases

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.analytics.Analytics
import com.jalbevex.listeningdevice.viewmodels.BillingViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import kotlinx.android.synthetic.main.fragment_purchases.*

class PurchasesFragment : Fragment() {

    // Uses App.context rather than the fragment's own context because this initializer runs at
    // construction, before the fragment is attached.
    private val sp = PreferenceManager.getDefaultSharedPreferences(App.context)
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Enabled from the start and registered with this fragment as lifecycle owner, so while
        // the fragment is started a back press runs close() instead of the default back handling.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                close()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchases, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Analytics.onShowBanner()
        val model = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
        val mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        // Mode 1 sets the app-rate state on first start and mode 2 sets it on later openings; any
        // other value leaves it untouched here.
        val showRateMode = remoteConfig.getLong("ShowAndroidRate")

        tv_for_your.paint.strokeWidth = 2F
        tv_for_your.paint.style = Paint.Style.STROKE
        setTextSize()

        // Runs on every emission; prices are looked up by SKU id and come back null for missing
        // entries. The loading spinners are hidden and the offer badge is shown once at least one
        // of the two prices is present, and only the weekly button is enabled here.
        model.skuDetailsOfAllSubs.observe(viewLifecycleOwner, { map ->
            val week = map["device_listening_access_weekly"]?.price
            val month = map["device_listening_access_monthly"]?.price
            if (week != null || month != null) {
                progress_purchases_unavailable_one.visibility = View.INVISIBLE
                progress_purchases_unavailable_two.visibility = View.INVISIBLE
                btn_buy_week.isEnabled = true
                tv_30_percent.visibility = View.VISIBLE
                view_back_percent.visibility = View.VISIBLE
                // The "AppAndroidUpdate" remote flag picks the heading shown above the weekly
                // price.
                val firstString =
                    if (remoteConfig.getBoolean("AppAndroidUpdate"))
                        getString(R.string.start_premium)
                    else
                        getString(R.string.continue_banner)
                val secondString = getString(R.string.price_with_trial, week)
                // Builds two-line styled text with a larger heading and a smaller price line,
                // separated by a line break.
                val totalWeek =
                    Html.fromHtml(
                        "<big>${firstString}</big><br>&nbsp<small>${secondString}</small>"
                    )
                btn_buy_week.text = totalWeek
                btn_buy_month.text = getString(R.string.price_month, month)
            }
        })

        btn_buy_month.setOnClickListener {
            Analytics.onPressButtonSubscribeMonth()
            // The spinner is shown only when makePurchase returns true; on false nothing visible
            // changes.
            if (model.makePurchase(requireActivity(), "device_listening_access_monthly"))
                pb_purchasing.visibility = View.VISIBLE
        }
        btn_buy_week.setOnClickListener {
            Analytics.onPressButtonSubscribeWeek()
            if (model.makePurchase(requireActivity(), "device_listening_access_weekly"))
                pb_purchasing.visibility = View.VISIBLE
        }
        // A true value closes the screen; the purchase spinner is hidden on either value.
        model.endMakePurchaseEvent.observe(viewLifecycleOwner, {
            if (it) close()
            pb_purchasing.visibility = View.GONE
        })

        // Defaults to true when the key was never written, so on first launch the
        // continue-with-free text and banner replace the close icon. Only close() sets it to
        // false.
        val isFirstStart = sp.getBoolean("SP_first_start", true)
        iv_close.visibility = if (isFirstStart) View.GONE else View.VISIBLE
        tv_continue_with_free.visibility = if (isFirstStart) View.VISIBLE else View.GONE
        iv_banner_continue.visibility = if (isFirstStart) View.VISIBLE else View.GONE
        // For example, first start with mode 1 sets the rate state, and a later opening with mode
        // 2 sets it; first start with mode 2 does not.
        if (isFirstStart && showRateMode == 1L) {
            mainViewModel.setAppRateState(true)
        } else if (!isFirstStart && showRateMode == 2L) {
            mainViewModel.setAppRateState(true)
        }

        iv_close.setOnClickListener {
            close()
        }
        tv_continue_with_free.setOnClickListener {
            Analytics.clickOnContinueWithFreeFeatures()
            close()
        }
        tv_privacy_policy.setOnClickListener {
            // Opens the link with whatever app handles ACTION_VIEW for that URI.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.privacy_link))
            startActivity(intent)
        }
        tv_terms_of_use.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.terms_link))
            startActivity(intent)
        }
    }

    private fun setTextSize() {
        // Posted so lineCount is read after the text has been laid out. Each view gets two posts
        // queued in order, each applied only if the text still wraps, so the small size is the
        // last one set. The second waits for the layout that the first size change asks for.
        tv_premium.post {
            if (tv_premium.lineCount > 1) tv_premium.setTextSize(
                COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_premium)
            )
        }
        tv_premium.post {
            tv_premium.doOnLayout {
                if (tv_premium.lineCount > 1) tv_premium.setTextSize(
                    COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_premium_small)
                )
            }
        }
        tv_for_your.post {
            if (tv_for_your.lineCount > 1) tv_for_your.setTextSize(
                COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_tv_for_your)
            )
        }
        tv_for_your.post {
            tv_for_your.doOnLayout {
                if (tv_for_your.lineCount > 1) tv_for_your.setTextSize(
                    COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_tv_for_your_small)
                )
            }
        }
        tv_better_hearing.post {
            if (tv_better_hearing.lineCount > 1) tv_better_hearing.setTextSize(
                COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_tv_better_hearing)
            )
        }
        tv_better_hearing.post {
            tv_better_hearing.doOnLayout {
                if (tv_better_hearing.lineCount > 1) tv_better_hearing.setTextSize(
                    COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_tv_better_hearing_small)
                )
            }
        }
    }

    // Routes every exit from the paywall. On first start it clears the first-start flag and goes
    // to the age screen. Later, if "SP_only_opened" is true, it goes to the age screen when no age
    // is stored (default -1) and to the hearing-aid screen otherwise. If that flag is false, it
    // pops the back stack.
    private fun close() {
        if (sp.getBoolean("SP_first_start", true)) {
            // apply() updates the in-memory preferences at once, so later reads in this process
            // already see false even before the disk write ends.
            sp.edit().putBoolean("SP_first_start", false).apply()
            findNavController().navigate(R.id.action_purchases_fragment_to_age_fragment)
            sp.edit().putBoolean("SP_only_opened", false).apply()
        } else {
            if (sp.getBoolean("SP_only_opened", false)) {
                if (sp.getInt("SP Chosen Age", -1) == -1)
                    findNavController().navigate(R.id.action_purchases_fragment_to_age_fragment) else
                    findNavController().navigate(R.id.action_purchases_fragment_to_hearing_aid_fragment)
                // Clears the flag so the next close from this screen pops back instead of routing
                // forward again.
                sp.edit().putBoolean("SP_only_opened", false).apply()
            } else findNavController().popBackStack()
        }
    }

    companion object {
        private const val TAG = "PurchasesFragment"
    }

}
