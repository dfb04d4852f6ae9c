/*
 * A settings screen that fills its switches, seek bars and radio rows from the activity-scoped
 * MainViewModel and writes each user change straight back to it. Most controls are given their
 * stored value before their listener is attached, so setting up the screen does not write anything
 * back. BillingViewModel decides where the create-profile button leads and hides the purchase row
 * once the app is bought. Four sections (general, sound, amplification, frequency) are shown as
 * headers that expand one at a time through updateOptionsUI. The helper methods read mainViewModel
 * and the inflated view, so they only work after onViewCreated has assigned it.
 */
package com.jalbevex.listeningdevice.ui.fragments.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.utils.BERGER
import com.jalbevex.listeningdevice.utils.NAL
import com.jalbevex.listeningdevice.utils.POGO
import com.jalbevex.listeningdevice.viewmodels.BillingViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

class SettingsFragment : Fragment() {
  /**
   * Shared profile settings; on this screen only isMicHeadset is read from it, to decide whether
   * own-voice suppression is offered.
   */
  private val settings = ProfileSettings.getInstance()
  private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
    App.context
  )
  /**
   * Assigned at the start of onViewCreated; updateFormulaGui and updateCompressionUI read it, so
   * calling them earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var mainViewModel: MainViewModel
  private val remoteConfig = FirebaseRemoteConfig.getInstance()
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(
      R.layout.fragment_settings,
      container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Scoped to the activity, so this screen shares one view model instance with the other
    // fragments of the same activity rather than keeping its own copy.
    mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
    val model = ViewModelProvider(requireActivity())[BillingViewModel::class.java]
    // Section headers work as an accordion: tapping a closed header opens section 0 to 3, and
    // tapping an open section passes -1, which collapses every section again.
    requireView().findViewById<ConstraintLayout>(R.id.layout_general_closed).setOnClickListener {
      updateOptionsUI(0)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_general).setOnClickListener {
      updateOptionsUI(-1)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_sound_closed).setOnClickListener {
      updateOptionsUI(1)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_sound).setOnClickListener {
      updateOptionsUI(-1)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_amplification_closed)
      .setOnClickListener {
        updateOptionsUI(2)
      }
    requireView().findViewById<ConstraintLayout>(R.id.layout_amplification).setOnClickListener {
      updateOptionsUI(-1)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_frequency_closed)
      .setOnClickListener { updateOptionsUI(3) }
    requireView().findViewById<ConstraintLayout>(R.id.layout_frequency).setOnClickListener {
      updateOptionsUI(-1)
    }
    requireView().findViewById<AppCompatButton>(R.id.btn_my_profiles).setOnClickListener {
      findNavController().navigate(R.id.action_settings_fragment_to_profiles_info_fragment)
    }
    // Profile creation is reserved for buyers: without a purchase the button opens the purchases
    // screen, otherwise the hearing test.
    requireView().findViewById<FloatingActionButton>(R.id.btn_create_profile)
      .setOnClickListener {
        if (!model.appPurchased())
          findNavController().navigate(R.id.action_settings_fragment_to_purchases_fragment)
        else
          findNavController().navigate(R.id.action_settings_fragment_to_hearing_test_fragment)
      }
    // Purchase state is checked once, when the view is created, so a purchase made while this view
    // exists is only reflected once the view is created again.
    if (model.appPurchased()) {
      val layoutPurchase = requireView().findViewById<LinearLayout>(R.id.layout_item_purchase)
      layoutPurchase.visibility = View.GONE
    }
    requireView().findViewById<LinearLayout>(R.id.layout_item_purchase).setOnClickListener {
      findNavController().navigate(R.id.action_settings_fragment_to_purchases_fragment)
    }
    // Feedback mail is sent through a chooser; EXTRA_EMAIL must be a String array, which is why
    // the single address is wrapped with arrayOf.
    requireView().findViewById<LinearLayout>(R.id.layout_item_mail).setOnClickListener {
      val to = getString(R.string.email)
      val emailIntent = Intent(Intent.ACTION_SEND)
      emailIntent.type = "text/email"
      emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_feedback))
      startActivity(
        Intent.createChooser(
          emailIntent,
          getString(R.string.send_feedback)
        )
      )
    }
    val swAutorun = requireView().findViewById<SwitchCompat>(R.id.switch_autorun)
    swAutorun.isChecked = mainViewModel.getAutorunProfile()
    // Autorun uses a click listener instead of a checked-change listener, so only user taps are
    // saved; by the time onClick runs the switch has already toggled, so isChecked holds the new
    // state.
    requireView().findViewById<SwitchCompat>(R.id.switch_autorun).setOnClickListener {
      mainViewModel.setAutorunProfile(
        requireView().findViewById<SwitchCompat>(R.id.switch_autorun).isChecked
      )
    }
    val swToggleDynamic = requireView().findViewById<SwitchCompat>(R.id.switch_adaptation)
    swToggleDynamic.isChecked = mainViewModel.getDynamicTrs()
    // The stored value was set on the line above, before this listener exists, so the initial
    // assignment does not call setDynamicTrs again.
    requireView().findViewById<SwitchCompat>(R.id.switch_adaptation)
      .setOnCheckedChangeListener { _, isChecked: Boolean ->
        mainViewModel.setDynamicTrs(isChecked)
      }
    val swToggleFreqComp = requireView().findViewById<SwitchCompat>(R.id.switch_fc)
    swToggleFreqComp.isChecked = mainViewModel.getFreqCompr()
    requireView().findViewById<SwitchCompat>(R.id.switch_fc)
      .setOnCheckedChangeListener { _, isChecked: Boolean ->
        mainViewModel.setFreqCompr(isChecked)
      }
    val swAfs = requireView().findViewById<SwitchCompat>(R.id.switch_afs)
    swAfs.isChecked = mainViewModel.isAfs()
    requireView().findViewById<SwitchCompat>(R.id.switch_afs)
      .setOnCheckedChangeListener { _, isChecked: Boolean ->
        mainViewModel.setAfs(isChecked)
      }
    // Own-voice suppression is offered only with a headset microphone: without one the switch is
    // disabled, the stored flag is forced off, and no listener is attached.
    val isHeadset = settings.isMicHeadset()
    if (!isHeadset) {
      requireView().findViewById<SwitchCompat>(R.id.switch_own_voice_suppression).isEnabled = false
      // The view model is cleared here as well as the switch, so the feature stays off even if it
      // was turned on earlier with a headset.
      mainViewModel.setOwnVoice(false)
      requireView().findViewById<SwitchCompat>(R.id.switch_own_voice_suppression).isChecked = false
    } else {
      requireView().findViewById<SwitchCompat>(R.id.switch_own_voice_suppression).isEnabled = true
      val swToggleOwnVoice =
        requireView().findViewById<SwitchCompat>(R.id.switch_own_voice_suppression)
      swToggleOwnVoice.isChecked = mainViewModel.isOwnVoice()
      requireView().findViewById<SwitchCompat>(R.id.switch_own_voice_suppression)
        .setOnCheckedChangeListener { _, isChecked: Boolean ->
          mainViewModel.setOwnVoice(isChecked)
        }
    }
    val swToggleRustling = requireView().findViewById<SwitchCompat>(R.id.switch_decrease_step_sounds)
    swToggleRustling.isChecked = mainViewModel.isRustlingNoise()
    requireView().findViewById<SwitchCompat>(R.id.switch_decrease_step_sounds)
      .setOnCheckedChangeListener { _, isChecked: Boolean ->
        mainViewModel.setRustlingNoise(isChecked)
      }
    // One listener serves all three formula rows; each row carries its formula constant as its
    // tag, and the radio state is then redrawn from the value read back from the view model.
    val gainListener = View.OnClickListener { v: View ->
      mainViewModel.setFormula(v.tag as Int)
      updateFormulaGui()
    }
    // Tags must be set as Int constants before any tap; a tagged row holding anything else would
    // make the cast in gainListener throw ClassCastException.
    requireView().findViewById<ConstraintLayout>(R.id.layout_nal).tag = NAL
    requireView().findViewById<ConstraintLayout>(R.id.layout_berger).tag = BERGER
    requireView().findViewById<ConstraintLayout>(R.id.layout_pogo).tag = POGO
    requireView().findViewById<ConstraintLayout>(R.id.layout_nal).setOnClickListener(gainListener)
    requireView().findViewById<ConstraintLayout>(R.id.layout_berger).setOnClickListener(gainListener)
    requireView().findViewById<ConstraintLayout>(R.id.layout_pogo).setOnClickListener(gainListener)
    // Draws the stored formula once at start-up, since no listener runs until the user taps a row.
    updateFormulaGui()
    val swAutoCompression = requireView().findViewById<SwitchCompat>(R.id.switch_amplification)
    swAutoCompression.isChecked = mainViewModel.isCompressionAuto()
    requireView().findViewById<SwitchCompat>(R.id.switch_amplification)
      .setOnCheckedChangeListener { _, isChecked: Boolean ->
        mainViewModel.setCompressionAuto(isChecked)
      }
    val swEnableCompression = requireView().findViewById<SwitchCompat>(R.id.switch_amplification)
    swEnableCompression.isChecked = mainViewModel.getCompressionValue() != 0
    // Brings the level rows into line with the stored value: for 0 they are disabled with all
    // radios cleared, otherwise enabled with the matching radio checked.
    updateCompressionUI(mainViewModel.getCompressionValue())
    // Turning the switch on selects level 4 (auto) and turning it off stores 0, which
    // updateCompressionUI treats as compression disabled.
    requireView().findViewById<SwitchCompat>(R.id.switch_amplification)
      .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
        val value = if (isChecked) 4 else 0
        mainViewModel.setCompressionValue(value)
        updateCompressionUI(value)
      }
    // Level codes are 4 auto, 1 low, 2 medium and 3 high; each row stores its code and redraws the
    // radios with the same number, so model and screen stay equal.
    requireView().findViewById<ConstraintLayout>(R.id.layout_auto).setOnClickListener {
      mainViewModel.setCompressionValue(4)
      updateCompressionUI(4)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_low).setOnClickListener {
      mainViewModel.setCompressionValue(1)
      updateCompressionUI(1)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_medium).setOnClickListener {
      mainViewModel.setCompressionValue(2)
      updateCompressionUI(2)
    }
    requireView().findViewById<ConstraintLayout>(R.id.layout_high).setOnClickListener {
      mainViewModel.setCompressionValue(3)
      updateCompressionUI(3)
    }
    val frequencyLow = requireView().findViewById<SeekBar>(R.id.sb_freq_low)
    // Maps a value in -1..1 to progress 0..max as (v + 1) * max / 2, truncated by toInt; with max
    // 100, bass 0.5 gives 1.5 * 100 / 2 = 75. The listener is not attached yet, so setting
    // progress triggers no callback.
    frequencyLow.progress =
      ((mainViewModel.getBass() + 1) * requireView().findViewById<SeekBar>(R.id.sb_freq_low).max / 2).toInt()
    requireView().findViewById<SeekBar>(R.id.sb_freq_low).setOnSeekBarChangeListener(
      object :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
          seekBar: SeekBar,
          progress: Int,
          fromUser: Boolean
        ) {
          // Only user drags are written back, so the progress set above never echoes into the
          // view model. Inverse mapping with max 100: progress 25 gives 25 * 2.0 / 100 - 1 = -0.5.
          if (fromUser) mainViewModel.setBass(progress * 2.0 / seekBar.max - 1)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
    val frequencyHigh =
      requireView().findViewById<SeekBar>(R.id.sb_freq_high)
    // Same mapping as the bass slider: with max 100, treble -1 gives progress 0 and treble 1 gives
    // 100.
    frequencyHigh.progress =
      ((mainViewModel.getHigh() + 1) * requireView().findViewById<SeekBar>(R.id.sb_freq_high).max / 2).toInt()
    requireView().findViewById<SeekBar>(R.id.sb_freq_high).setOnSeekBarChangeListener(
      object :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
          seekBar: SeekBar,
          progress: Int,
          fromUser: Boolean
        ) {
          // Inverse of the mapping above: with max 100, progress 100 gives 100 * 2.0 / 100 - 1 =
          // 1.0.
          if (fromUser) mainViewModel.setHigh(progress * 2.0 / seekBar.max - 1)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
    val balance =
      requireView().findViewById<SeekBar>(R.id.sb_balance)
    // Centre of the slider means an even balance: with max 100, balance 0 gives progress 50, and
    // -1 or 1 give the two ends.
    balance.progress =
      ((mainViewModel.getBalance() + 1) * requireView().findViewById<SeekBar>(R.id.sb_balance).max / 2).toInt()
    requireView().findViewById<SeekBar>(R.id.sb_balance).setOnSeekBarChangeListener(
      object :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
          seekBar: SeekBar,
          progress: Int,
          fromUser: Boolean
        ) {
          // Only user drags are stored; progress 50 of 100 gives 50 * 2.0 / 100 - 1 = 0.0.
          if (fromUser) mainViewModel.setBalance(progress * 2.0 / seekBar.max - 1)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
  }

  /**
   * Each radio is set on its own from the stored formula: the one whose constant equals it is
   * checked and the others are cleared, so a value matching none of the three leaves all
   * unchecked.
   */
  private fun updateFormulaGui() {
    val value = mainViewModel.getFormula()
    requireView().findViewById<RadioButton>(R.id.rb_nal).isChecked = value == NAL
    requireView().findViewById<RadioButton>(R.id.rb_berger).isChecked = value == BERGER
    requireView().findViewById<RadioButton>(R.id.rb_pogo).isChecked = value == POGO
  }

  /**
   * Value 0 disables the four level rows and clears every radio; any other value enables them and
   * checks the radio for its code. For example, 2 enables the rows and checks only rb_medium,
   * while a code outside 1 to 4 enables them with nothing checked.
   */
  private fun updateCompressionUI(value: Int) {
    requireView().findViewById<ConstraintLayout>(R.id.layout_auto).isEnabled = value != 0
    requireView().findViewById<ConstraintLayout>(R.id.layout_low).isEnabled = value != 0
    requireView().findViewById<ConstraintLayout>(R.id.layout_medium).isEnabled = value != 0
    requireView().findViewById<ConstraintLayout>(R.id.layout_high).isEnabled = value != 0
    requireView().findViewById<RadioButton>(R.id.rb_auto).isChecked = value == 4
    requireView().findViewById<RadioButton>(R.id.rb_low).isChecked = value == 1
    requireView().findViewById<RadioButton>(R.id.rb_medium).isChecked = value == 2
    requireView().findViewById<RadioButton>(R.id.rb_high).isChecked = value == 3
  }

  /**
   * Option -1 collapses every section with all headers at full opacity; 0 to 3 show that section's
   * expanded layout, hide its header, and dim the other headers to 0.4 alpha. For example, 2 opens
   * amplification and shows general, sound and frequency headers dimmed.
   */
  private fun updateOptionsUI(option: Int) {
    val layoutGeneral = requireView().findViewById<ConstraintLayout>(R.id.layout_general)
    // The expanded layout and the closed header of a section are always set to opposite
    // visibilities, so exactly one of the two is shown.
    layoutGeneral.visibility = if (option == 0) View.VISIBLE else View.GONE
    val layoutGeneralClosed = requireView().findViewById<ConstraintLayout>(R.id.layout_general_closed)
    layoutGeneralClosed.visibility = if (option != 0) View.VISIBLE else View.GONE
    requireView().findViewById<ImageView>(R.id.iv_general_closed).alpha =
      if (option == -1 || option == 0) 1f else .4f
    requireView().findViewById<TextView>(R.id.tv_general_closed).alpha =
      if (option == -1 || option == 0) 1f else .4f
    requireView().findViewById<View>(R.id.view_general_closed).alpha = if (option == -1 || option == 0) 1f else .4f
    requireView().findViewById<ImageView>(R.id.iv_plus_general_closed).alpha =
      if (option == -1 || option == 0) 1f else .4f
    val layoutSound = requireView().findViewById<ConstraintLayout>(R.id.layout_sound)
    layoutSound.visibility = if (option == 1) View.VISIBLE else View.GONE
    val layoutSoundClosed = requireView().findViewById<ConstraintLayout>(R.id.layout_sound_closed)
    layoutSoundClosed.visibility = if (option != 1) View.VISIBLE else View.GONE
    requireView().findViewById<ImageView>(R.id.iv_sound_closed).alpha =
      if (option == -1 || option == 1) 1f else .4f
    requireView().findViewById<TextView>(R.id.tv_sound_closed).alpha = if (option == -1 || option == 1) 1f else .4f
    requireView().findViewById<View>(R.id.view_sound_closed).alpha = if (option == -1 || option == 1) 1f else .4f
    requireView().findViewById<ImageView>(R.id.iv_plus_sound_closed).alpha =
      if (option == -1 || option == 1) 1f else .4f
    val layoutAmplification = requireView().findViewById<ConstraintLayout>(R.id.layout_amplification)
    layoutAmplification.visibility = if (option == 2) View.VISIBLE else View.GONE
    val layoutAmplificationClose: ConstraintLayout =
      requireView().findViewById(R.id.layout_amplification_closed)
    layoutAmplificationClose.visibility = if (option != 2) View.VISIBLE else View.GONE
    requireView().findViewById<ImageView>(R.id.iv_amplification_closed).alpha =
      if (option == -1 || option == 2) 1f else .4f
    requireView().findViewById<TextView>(R.id.tv_amplification_closed).alpha =
      if (option == -1 || option == 2) 1f else .4f
    requireView().findViewById<View>(R.id.view_amplification_closed).alpha =
      if (option == -1 || option == 2) 1f else .4f
    requireView().findViewById<ImageView>(R.id.iv_plus_amplification_closed).alpha =
      if (option == -1 || option == 2) 1f else .4f
    val layoutFrequency = requireView().findViewById<ConstraintLayout>(R.id.layout_frequency)
    layoutFrequency.visibility = if (option == 3) View.VISIBLE else View.GONE
    val layoutFrequencyClosed = requireView().findViewById<ConstraintLayout>(R.id.layout_frequency_closed)
    // The condition is written the other way round from the sections above, but gives the same
    // result: the header is hidden only while frequency is open.
    layoutFrequencyClosed.visibility = if (option == 3) View.GONE else View.VISIBLE
    requireView().findViewById<ImageView>(R.id.iv_frequency_closed).alpha =
      if (option == -1 || option == 3) 1f else .4f
    requireView().findViewById<TextView>(R.id.tv_frequency_closed).alpha =
      if (option == -1 || option == 3) 1f else .4f
    requireView().findViewById<View>(R.id.view_frequency_closed).alpha = if (option == -1 || option == 3) 1f else .4f
    requireView().findViewById<ImageView>(R.id.iv_plus_frequency_closed).alpha =
      if (option == -1 || option == 3) 1f else .4f
  }

}
