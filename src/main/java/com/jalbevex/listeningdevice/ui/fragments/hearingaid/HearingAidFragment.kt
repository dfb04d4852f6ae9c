/*
 * Runs the main hearing-aid screen. It links a horizontal profile carousel, an output-gain dial, a
 * mic switcher and denoiser and super-boost toggles to an activity-scoped MainViewModel, and a
 * BillingViewModel gates the paid actions. The list of profiles from the view model is shown with
 * an extra first entry for creating a profile. The current profile's uuid is kept in default
 * shared preferences under "SP Current Profile". Each start of a profile goes through
 * startProfile, which needs recording permission, headphones and audio focus. The observed
 * active-profile flag switches between two view groups through updateUI.
 */
package com.jalbevex.listeningdevice.ui.fragments.hearingaid

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.analytics.Analytics
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.ui.adapters.ProfilesAdapter
import com.jalbevex.listeningdevice.ui.customs.CircularSeekBar
import com.jalbevex.listeningdevice.ui.customs.MicSwitcher
import com.jalbevex.listeningdevice.viewmodels.BillingViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

class HearingAidFragment : Fragment() {

  companion object {

    /**
     * The two values that updateUI accepts: EXIST shows the "profile off" group and ACTIVATED
     * shows the "profile on" group.
     */
    private const val STATE_PROFILE_EXIST = 1
    private const val STATE_PROFILE_ACTIVATED = 2

    private const val TAG = "HearingAidFragment"
  }

  private lateinit var mainViewModel: MainViewModel

  private lateinit var profilesAdapter: ProfilesAdapter

  /**
   * Read and written with the keys "SP Current Profile" (a profile uuid, with "" meaning none) and
   * "SP Autorun Profile" (a boolean, false by default).
   */
  val sp = PreferenceManager.getDefaultSharedPreferences(App.context)

  private val remoteConfig = FirebaseRemoteConfig.getInstance()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    return inflater.inflate(R.layout.fragment_hearing_aid, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    Analytics.showMainScreen()

    // Both view models are scoped to the activity, so other fragments of the same activity get the
    // same instances and the same state.
    mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
    val billingModel: BillingViewModel = ViewModelProvider(requireActivity())[BillingViewModel::class.java]

    // A true flag shows the active layout and any other value, null included, shows the idle
    // layout.
    mainViewModel.setObserverActiveProfile(this) {
      if (it == true) {
        updateUI(STATE_PROFILE_ACTIVATED)
      } else {
        updateUI(STATE_PROFILE_EXIST)
      }
    }

    // Registered during view setup, before the fragment is started, as the result API requires.
    // Every launch below asks only for RECORD_AUDIO.
    val permissionLauncher =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
      }
    if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Adapter position 0 is the create-profile entry: it opens the hearing test if the app is
    // purchased and the purchases screen if not. Any other position selects that profile, centres
    // it, and tries to start it at once.
    profilesAdapter = ProfilesAdapter { profile, _, position ->
      if (position == 0) {
        Analytics.pressOnCreateProfile()
        if (billingModel.appPurchased()) {
          findNavController().navigate(R.id.action_hearing_aid_fragment_to_hearing_test_fragment)
        } else {
          findNavController().navigate(R.id.action_hearing_aid_fragment_to_purchases_fragment)
        }
      } else {
        mainViewModel.setProfileChosen(profile)
        requireView().findViewById<RecyclerView>(R.id.rv_profiles)
          .smoothScrollToPosition(position)
        profilesAdapter.snapPosition = position
        Analytics.pressOnActivateProfile()
        // The uuid is stored only after a start has been tried with permission granted. If
        // permission is missing, the selection changes but the stored profile does not.
        if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
          startProfile(profile)
          sp.edit().putString("SP Current Profile", profile.uuid).apply()
        } else {
          permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
      }
    }
    // The snap helper and the horizontal layout manager make the carousel settle with one profile
    // centred.
    LinearSnapHelper().attachToRecyclerView(requireView().findViewById(R.id.rv_profiles))
    val llm = LinearLayoutManager(
      requireContext(), LinearLayoutManager.HORIZONTAL, false
    )
    requireView().findViewById<RecyclerView>(R.id.rv_profiles).apply {
      adapter = profilesAdapter
      layoutManager = llm
    }

    val emptyProfile = Profile.getEmptyProfile()
    // Runs on every emission of the list. It rebuilds the adapter data, stores a default uuid if
    // there is none, and then selects the stored profile, or also starts it when autorun is on.
    mainViewModel.listProfiles.observe(viewLifecycleOwner) {
      val profiles = it as MutableList<Profile>
      // The first adapter item is the empty "create profile" entry
      if (profiles[0].uuid != "202b57d4-6cad-40c2-8cef-b0fc4d4d650c") {
        profiles.add(0, emptyProfile)
      }
      profilesAdapter.profiles = profiles

      // When nothing is stored yet, the uuid at index 1 is saved: the first profile after the
      // create entry inserted above.
      if (sp.getString("SP Current Profile", "") == "") {
        sp.edit().putString("SP Current Profile", profiles[1].uuid).apply()
      }

      // With autorun on, the stored profile is chosen and started as soon as the list arrives,
      // provided permission is granted. Otherwise the permission request is launched.
      if (sp.getBoolean("SP Autorun Profile", false)) {
        profiles.forEachIndexed { index, profile ->
          if (profile.uuid == sp.getString("SP Current Profile", "")) {
            if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
              mainViewModel.setProfileChosen(profile)
              // The create entry at index 0 is never used as the snap target. A match at index 0
              // snaps to 1, and a match at index 3 snaps to 3.
              profilesAdapter.snapPosition = if (index == 0) 1 else index
              startProfile(profile)
            } else {
              permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
          }
        }
      } else {
        // With autorun off, the stored profile is only selected and snapped to, and nothing is
        // started.
        profiles.forEachIndexed { index, profile ->
          if (profile.uuid == sp.getString("SP Current Profile", "")) {
            mainViewModel.setProfileChosen(profile)
            profilesAdapter.snapPosition = if (index == 0) 1 else index
          }
        }
      }
    }

    // Starts whatever profile is chosen in the view model. If none has been chosen yet, the click
    // does nothing.
    requireView().findViewById<AppCompatButton>(R.id.btn_activate_profile).setOnClickListener {
      Analytics.pressOnActivateProfile()
      mainViewModel.profileChosen.value?.let {
        if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
          startProfile(it)
          sp.edit().putString("SP Current Profile", it.uuid).apply()
        } else {
          permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
      }
    }

    requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).apply {
      // Maps the stored gain fraction onto the dial. For example, a gain of 0.35 with a max of 100
      // gives a progress of 35.
      progress = (mainViewModel.getOutputGain() * requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).max).toInt()
    }
    gainVisualisation(requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).progress)
    requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).setOnSeekBarChangeListener(
      object : SeekBar.OnSeekBarChangeListener {
        // Skipping changes made from code, such as the progress set above or in onResume, keeps
        // the view model from being written back with the value it just supplied.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          if (!fromUser) return
          // Turns progress back into a fraction of max. For example, 80 of 100 is stored as 0.8.
          mainViewModel.setOutputGain(progress * 1.0 / seekBar.max)
          gainVisualisation(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      }
    )

    // Positions the centre overlay here as well as in updateUI, because the dial's height is only
    // known after layout.
    setCentralElementParams()
    requireView().findViewById<MicSwitcher>(R.id.mic_switcher)
      .setOnChangeStateListener {
        mainViewModel.changeMic(it)
      }

    // Draws the current denoiser state first. The click then flips it, but only for purchased
    // apps, and redraws it.
    denoiserUIConfigure()
    requireView().findViewById<LinearLayout>(R.id.layout_noise_suppression).setOnClickListener {
      Analytics.pressOnDenoiserButton()
      if (billingModel.appPurchased()) {
        mainViewModel.inverseDenoiser()
        denoiserUIConfigure()
      } else {
        findNavController().navigate(R.id.action_hearing_aid_fragment_to_purchases_fragment)
      }
    }

    // Follows the same pattern as the denoiser: draw the state, then toggle it and redraw on click
    // when purchased, or open the purchases screen.
    superBoostUIConfigure()
    requireView().findViewById<LinearLayout>(R.id.layout_super_boost).setOnClickListener {
      Analytics.pressOnSuperBoostButton()
      if (billingModel.appPurchased()) {
        mainViewModel.inverseSuperBoost()
        superBoostUIConfigure()
      } else {
        findNavController().navigate(R.id.action_hearing_aid_fragment_to_purchases_fragment)
      }
    }

    requireView().findViewById<ImageView>(R.id.iv_profile_stop).setOnClickListener {
      mainViewModel.stopProfile()
    }

    // Keeps the displayed profile name in sync with whichever profile is chosen, whether it was
    // picked by a click or restored from preferences.
    mainViewModel.profileChosen.observe(viewLifecycleOwner) {
      requireView().findViewById<TextView>(R.id.tv_profile_name_hearing_aid).text = it.name
    }
  }

  /**
   * Reloads the dial position from the view model, because the gain may have changed while this
   * screen was not in the foreground.
   */
  override fun onResume() {
    super.onResume()
    requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).apply {
      progress = (mainViewModel.getOutputGain() * requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).max).toInt()
    }
  }

  /**
   * Exactly one of the two groups is visible for each of the two states. The mic switcher's state
   * and enabled flag are refreshed only when a profile is active.
   */
  private fun updateUI(profileState: Int) {
    requireView().findViewById<Group>(R.id.group_profile_off).visibility =
        if (profileState == STATE_PROFILE_EXIST) View.VISIBLE else View.GONE
    requireView().findViewById<Group>(R.id.group_profile_on).visibility =
        if (profileState == STATE_PROFILE_ACTIVATED) View.VISIBLE else View.GONE

    if (profileState == STATE_PROFILE_ACTIVATED) {
      setCentralElementParams()
      requireView().findViewById<MicSwitcher>(R.id.mic_switcher).setState(mainViewModel.getMicSwitcherState())
      requireView().findViewById<MicSwitcher>(R.id.mic_switcher).setEnable(mainViewModel.isMicSwitcherEnable())
    }
  }

  /**
   * Sets the icon, text colour and background as one set, so the three always reflect the same
   * isNoiseReduction value.
   */
  private fun denoiserUIConfigure() {
    if (mainViewModel.isNoiseReduction()) {
      requireView().findViewById<ImageView>(R.id.iv_noise_suppression)
          .setImageResource(R.drawable.ic_svg_noise_suppression_on)
      requireView().findViewById<TextView>(R.id.tv_noise_suppression)
          .setTextColor(ResourcesCompat.getColor(resources, R.color.color_accent_variant_2, null))
      requireView().findViewById<LinearLayout>(R.id.layout_noise_suppression)
          .background = ResourcesCompat.getDrawable(resources, R.drawable.background_noise_suppression_on, null)
    } else {
      requireView().findViewById<ImageView>(R.id.iv_noise_suppression)
          .setImageResource(R.drawable.ic_svg_noise_suppression_off)
      requireView().findViewById<TextView>(R.id.tv_noise_suppression)
          .setTextColor(ResourcesCompat.getColor(resources, R.color.secondary_text, null))
      requireView().findViewById<LinearLayout>(R.id.layout_noise_suppression)
          .background = ResourcesCompat.getDrawable(resources, R.drawable.background_noise_suppression_off, null)
    }
  }

  private fun superBoostUIConfigure() {
    if (mainViewModel.isSuperBoost()) {
      requireView().findViewById<ImageView>(R.id.iv_super_boost)
        .setImageResource(R.drawable.ic_svg_super_boost_on)
      requireView().findViewById<TextView>(R.id.tv_super_boost)
        .setTextColor(ResourcesCompat.getColor(resources, R.color.color_accent_variant_2, null))
      requireView().findViewById<LinearLayout>(R.id.layout_super_boost).background =
        ResourcesCompat.getDrawable(resources, R.drawable.background_super_boost_on, null)
    } else {
      requireView().findViewById<ImageView>(R.id.iv_super_boost)
        .setImageResource(R.drawable.ic_svg_super_boost_off)
      requireView().findViewById<TextView>(R.id.tv_super_boost)
        .setTextColor(ResourcesCompat.getColor(resources, R.color.secondary_text, null))
      requireView().findViewById<LinearLayout>(R.id.layout_super_boost).background =
        ResourcesCompat.getDrawable(resources, R.drawable.background_super_boost_off, null)
    }
  }

  /**
   * Posted so that it runs after the dial has been measured. The overlay's top margin is the dial
   * height divided by 1.2, so a height of 600 px gives a margin of 500 px.
   */
  private fun setCentralElementParams() {
    requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).post {
      val middleTopMargin =
        (requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).height / 1.2).toInt()
      requireView().findViewById<FrameLayout>(R.id.layout_seekbar_middle).layoutParams =
          (
              requireView().findViewById<FrameLayout>(R.id.layout_seekbar_middle).layoutParams as ConstraintLayout.LayoutParams
              ).apply {
            setMargins(0, middleTopMargin, 0, 0)
          }
    }
  }

  /**
   * The dialog is not cancelable, so the user has to close it with the OK button.
   */
  private fun showAlertPlugInHeadphones() {
    AlertDialog.Builder(requireActivity())
      .setTitle(R.string.ad_title_warning_bold)
      .setCancelable(false)
      .setMessage(R.string.plug_headphones)
      .setPositiveButton(R.string.ok) { _, _ -> }
      .create()
      .show()
  }

  /**
   * Checks run in order: without headphones, a warning is shown and nothing starts. If audio focus
   * is refused, the method returns silently without starting.
   */
  fun startProfile(profile: Profile) {
    if (!mainViewModel.isHeadPhones()) {
      showAlertPlugInHeadphones()
      return
    }
    if (!mainViewModel.requestAudioFocus()) return
    mainViewModel.startProfile(profile)
  }

  /**
   * The first matching range wins, so a boundary value goes to the lower step: 10 gives dots_1, 20
   * gives dots_2 and 35 gives dots_4. A progress of 0 or anything above 100 falls through to
   * dots_0.
   */
  private fun gainVisualisation(progress: Int) {
    val resId = when (progress) {
      in 1..10 -> R.drawable.png_dots_1
      in 10..20 -> R.drawable.png_dots_2
      in 20..30 -> R.drawable.png_dots_3
      in 30..40 -> R.drawable.png_dots_4
      in 40..50 -> R.drawable.png_dots_5
      in 50..60 -> R.drawable.png_dots_6
      in 60..70 -> R.drawable.png_dots_7
      in 70..80 -> R.drawable.png_dots_8
      in 80..90 -> R.drawable.png_dots_9
      in 90..100 -> R.drawable.png_dots_10
      else -> R.drawable.png_dots_0
    }
    requireView().findViewById<ImageView>(R.id.iv_noise_level).setImageResource(resId)
  }
}
