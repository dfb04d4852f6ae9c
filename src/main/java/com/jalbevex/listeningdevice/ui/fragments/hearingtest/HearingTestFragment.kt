/*
 * Runs an interactive hearing test and writes a threshold per ear for each of eight tones into a
 * profile model shared at activity scope. Once audio permission is granted, observers for the
 * output device and the volume keep the hint colours current and abort a running test if a device
 * change is reported or the volume leaves maximum. Pressing start resets progress and plays the
 * first tone. Each Hear or Not-hear press stops the current tone, reads back its index, ear and
 * level, and either replays it at a new level or records a threshold and advances. Progress, held
 * in the view model, chooses the tone, the ear and the headphone image, and after step 16 the
 * screen navigates on to saving the profile.
 */
package com.jalbevex.listeningdevice.ui.fragments.hearingtest

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.audio.Tone
import com.jalbevex.listeningdevice.audio.TonePermanent
import com.jalbevex.listeningdevice.models.audio.AudioSettings
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.utils.getResourceIdByName
import com.jalbevex.listeningdevice.viewmodels.HearingTestViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

/**
 * Eight tone indices times two ears: odd steps test the left ear, even steps the right, and a
 * threshold recorded at step 16 ends the test.
 */
private const val PROGRESS_MAX = 16
/**
 * Level drop after a heard tone, while a missed tone rises by the smaller STEP_UP_DB, so the level
 * approaches the threshold from both sides.
 */
private const val STEP_DOWN_DB = 10.0
private const val STEP_UP_DB = 5.0

class HearingTestFragment : Fragment() {
    private lateinit var hearingTestViewModel: HearingTestViewModel
    private lateinit var sharedProfileModelNew: Profile.ModelNew

    /**
     * Counts switches between heard and not-heard answers for the current tone. The second switch
     * records a threshold. It is reset to 0 for each new tone.
     */
    private var acrossThreshold = 0
    /**
     * True only between setStateTesting and setStateIdle. The observers and close() read it to
     * decide whether there is a test to abort.
     */
    private var isTesting = false

    /*
     Maps each tested frequency step to the tone index passed to the player
    */
    private val accordanceIndex = arrayOf(3,4,5,6,7,2,1,0)
    private val tone = TonePermanent()
    /**
     * Last answer for the current tone. Because each tone starts with this set to true, a first
     * Not-hear answer already counts as one crossing.
     */
    private var isLastHeard = true
    private val audioSettings = AudioSettings.getInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Back button handling
        val callback: OnBackPressedCallback = object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses go through close(), so a running test asks for confirmation instead
                // of leaving at once.
                close()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Taken from the activity-scoped MainViewModel, so thresholds written here stay available
        // after this fragment is gone.
        sharedProfileModelNew = ViewModelProvider(requireActivity()).get(MainViewModel::class.java).profileModelNew
        sharedProfileModelNew.testedEars = Profile.TestedEars.BOTH
        // Stops the MediaManager effect and recorder and releases its resources before any test
        // tone is played.
        MediaManager.getDectoneEffect().stopProfile()
        MediaManager.getDectoneRecorder().stopRecorder()
        MediaManager.releaseResources()
    }

    override fun onDestroyView() {
        // No tone outlives the screen.
        tone.stopTone()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hearing_test, container, false)
    }

    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // RECORD_AUDIO is requested first. The device and volume observers and the idle layout are
        // set up only when it is granted, and a refusal leaves the screen.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if(isGranted){
                DeviceManager.getInstance().setDevicesObserver(this) { device: Int? ->
                    if (isTesting) {
                        setStateIdle()
                        showAlertAbortHearingTestDevice()
                    }
                    // The hint turns to the accent colour only for a wired or Bluetooth headset.
                    // Any other value, null included, uses the variant colour.
                    requireView().findViewById<TextView>(R.id.tv_connect_earphones)
                        .setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                if (device != null && device == DeviceManager.DEVICE_HEADSET
                                    || device != null && device == DeviceManager.DEVICE_BLUETOOTH_HEADSET
                                ) R.color.color_accent else R.color.color_accent_variant,
                                null
                            )
                        )
                }
                // Volume is pushed to maximum before observing, because the start button refuses
                // to begin a test at any lower volume.
                audioSettings.setVolumeMax()
                audioSettings.setVolumeObserver(this) { volume: Int? ->

                    if (volume == null || volume != audioSettings.getVolumeMax()) {
                        // A null volume or anything other than maximum aborts a running test, and
                        // the alert's OK button restores maximum volume.
                        if (isTesting) {
                            setStateIdle()
                            showAlertAbortHearingTestVolume()
                        }
                    }
                    requireView().findViewById<TextView>(R.id.tv_set_volume_max)
                        .setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                if (volume != null && volume == audioSettings.getVolumeMax()) R.color.color_accent else R.color.color_accent_variant,
                                null
                            )
                        )
                }
                setStateIdle()
            }else findNavController().popBackStack()
        }.launch(Manifest.permission.RECORD_AUDIO)

        hearingTestViewModel = ViewModelProvider(this).get(HearingTestViewModel::class.java)

        // Start test
        requireView().findViewById<AppCompatButton>(R.id.btn_start_test)
            .setOnClickListener {
                val currentDevice = DeviceManager.getInstance().currentDevice
                // A current device of DEVICE_NONE is treated as no headset connected.
                if(currentDevice == DeviceManager.DEVICE_NONE){
                    showAlertHeadsetMissing()
                    return@setOnClickListener
                }
                // Exact equality with maximum is required. Any other volume shows a dialog, and
                // the test does not start.
                if (audioSettings.getVolumeCurrent() != audioSettings.getVolumeMax()) {
                    showAlertSetVolumeMax()
                    return@setOnClickListener
                } else setStateTesting()
            }

        // Callbacks
        requireView().findViewById<AppCompatButton>(R.id.btn_hear)
            .setOnClickListener { hear() }

        requireView().findViewById<AppCompatButton>(R.id.btn_not_hear)
            .setOnClickListener {noHear()}

        requireView().findViewById<ImageView>(R.id.iv_close_ht)
            .setOnClickListener { close() }

        // Observers
        hearingTestViewModel.testProgress.observe(viewLifecycleOwner) { progress ->
            if (progress > 0) updateUIWithProgress(progress)
        }

        // Every new level reaches the screen through this observer, converted by updateUIWithDb.
        hearingTestViewModel.currentDb.observe(viewLifecycleOwner) { db ->
            updateUIWithDb(db)
        }
    }
    private fun setStateTesting(){
        requireView().findViewById<AppCompatButton>(R.id.btn_start_test)
            .visibility = View.INVISIBLE

        requireView().findViewById<AppCompatButton>(R.id.btn_hear)
            .visibility = View.VISIBLE

        requireView().findViewById<AppCompatButton>(R.id.btn_not_hear)
            .visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_db).visibility =  View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_connect_earphones).visibility =  View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tv_set_volume_max).visibility =  View.INVISIBLE

        isTesting = true
        // Each start is a whole new test, from the first tone on the left ear.
        hearingTestViewModel.setTestProgress(0)
        // This raises progress to 1, so the first tone is accordanceIndex[0] = 3 on the left ear
        // at -55 dBFS.
        startNewFrequency(true)
    }
    private fun setStateIdle(){
        isTesting = false
        // Silences the tone when the device or volume observers abort a test.
        tone.stopTone()

        requireView().findViewById<ImageView>(R.id.iv_headphone).setImageResource(R.drawable.png_headphones_normal)

        requireView().findViewById<AppCompatButton>(R.id.btn_start_test)
            .visibility = View.VISIBLE

        requireView().findViewById<AppCompatButton>(R.id.btn_hear)
            .visibility = View.INVISIBLE

        requireView().findViewById<AppCompatButton>(R.id.btn_not_hear)
            .visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tv_db).visibility =  View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tv_connect_earphones).visibility =  View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_set_volume_max).visibility =  View.VISIBLE

        isTesting = false
    }
    private fun startNewFrequency(forward: Boolean) {
        // Moves progress one step and resets the crossing state, so each tone and ear pair starts
        // fresh at -55 dBFS, shown as 35 dB.
        var progress = hearingTestViewModel.testProgress.value ?: 0

        if (forward) {
            progress++
        }else progress--

        hearingTestViewModel.setTestProgress(progress)
        isLastHeard = true
        acrossThreshold = 0

        // Both values derive from testProgress. For example, progress 11 gives (11-1)/2 = 5 and
        // accordanceIndex[5] = 2, and because 11 is odd the ear is left.
        val toneIndex = getIndexForTone()
        val ear = getCurrentEar()
        val dbfs = -55.0

        tone.startTone(toneIndex,ear,dbfs)
        hearingTestViewModel.setCurrentDb(dbfs)
    }

    /**
     * Raises the level in 5 dB steps, up to 0 dB.
     */
    private fun noHear() {
        // Only acts while tone state is returned: stopTone() supplies the tone index, ear and
        // level just played, and a null result makes the press do nothing.
        val trackingState =  tone.stopTone() ?: return
        var (frequencyIndex, ear, db) = trackingState
        val progress = hearingTestViewModel.testProgress.value ?: 0

        // A Not-hear answer after a Heard answer counts as one crossing, as does a first answer,
        // since isLastHeard starts true. Repeated Not-hear answers add nothing.
        if (isLastHeard) {
            acrossThreshold++
            isLastHeard = false
        }

        //There is not any idea to go any closer to limit
        if ( db == 0.0 ) {
            if (ear == Tone.Ear.LEFT){
                sharedProfileModelNew.left[getIndexForTone()] = 0.0
            } else {
                sharedProfileModelNew.right[getIndexForTone()] = 0.0
            }

            // Step 16 is the last tone and ear pair, and any earlier step advances to the next
            // pair.
            if (progress == PROGRESS_MAX) {
                testComplete()
            } else {
                startNewFrequency(true)
            }
            return
        }

        // For example, -55 becomes -50. The clamp turns any level above 0 into exactly 0, so the
        // branch above is taken on the next miss.
        db += STEP_UP_DB
        if ( db >= 0.0)  db = 0.0

        tone.startTone(frequencyIndex,ear,db)
        hearingTestViewModel.setCurrentDb(db)
    }

    private fun hear() {
        // As in noHear, a press that gets no tone state back does nothing.
        val trackingState =  tone.stopTone() ?: return
        var (frequencyIndex, ear, db) = trackingState
        val progress = hearingTestViewModel.testProgress.value ?: 0

        // A Heard answer after a Not-hear answer is a crossing. Because isLastHeard starts true, a
        // Heard first answer is not.
        if (!isLastHeard) {
            acrossThreshold++
            isLastHeard = true
        }

        // The second crossing ends this tone, and the threshold is the heard level minus 2.5.
        // Trace: heard at -55, heard at -65, missed at -75, then heard at -70 records -72.5,
        // midway between -70 and the missed -75.
        if (acrossThreshold == 2) {
            db -= 2.5
            if ( db <= -90.0)  db = -90.0
            if (ear == Tone.Ear.LEFT){
                sharedProfileModelNew.left[getIndexForTone()] =  db
            } else {
                sharedProfileModelNew.right[getIndexForTone()] =  db
            }

            if (progress == PROGRESS_MAX) {
                testComplete()
            } else {
                startNewFrequency(true)
            }
            return
        }

        // A tone heard at the floor of -90 is recorded as -90 without needing two crossings.
        if ( db == -90.0 ) {
            if (ear == Tone.Ear.LEFT){
                sharedProfileModelNew.left[getIndexForTone()] = -90.0
            } else {
                sharedProfileModelNew.right[getIndexForTone()] = -90.0
            }

            if (progress == PROGRESS_MAX) {
                testComplete()
            } else {
                startNewFrequency(true)
            }
            return
        }

        // Heard tones drop 10 dB, clamped at -90. For example, -85 goes to -90, and a further
        // Heard answer there is recorded by the branch above.
        db -= STEP_DOWN_DB
        if ( db <= -90.0)  db = -90.0
        tone.startTone(frequencyIndex,ear,db)
        hearingTestViewModel.setCurrentDb(db)
    }

    /**
     *
     * tones are addressed by index, not by their frequency values
     * progress has value 1-16
     * each tone index covers two steps (left and right), so divide by 2
     *
     */
    private fun getIndexForTone(): Int {
        val progress = hearingTestViewModel.testProgress.value ?: 0
        val indexTone = (progress - 1) / 2

        // Progress 0 gives (0-1)/2 = 0, because integer division truncates toward zero, so it
        // still maps to accordanceIndex[0].
        return accordanceIndex[indexTone]
    }
    /**
     * progress has value 1-16
     */
    private fun getCurrentEar(): Tone.Ear {
        val progress = hearingTestViewModel.testProgress.value ?: 0
        // Odd progress means left, which matches the headphone images chosen in
        // updateUIWithProgress.
        return if (progress % 2 == 1) Tone.Ear.LEFT
        else Tone.Ear.RIGHT
    }

    private fun testComplete() {
        // Stops the tone before navigating to the save-profile destination, leaving the recorded
        // thresholds in the shared profile model.
        tone.stopTone()
        findNavController().navigate(R.id.action_hearing_test_fragment_to_save_profile_fragment)
    }

    private fun updateUIWithDb(db: Double) {
        // Levels run in dBFS from -90 to 0 and are shown offset by 90. For example, -55 shows as
        // 35 dB, and since toInt() truncates, -72.5 shows as 17 dB.
        var shownDb = (90 + db).toInt()
        val shownDbText = shownDb.toString() + " dB"
        requireView().findViewById<TextView>(R.id.tv_db).text = shownDbText
    }

    private fun updateUIWithProgress(progress: Int) {
        var drawableId: Int
        //if number is even then Right else Left

        if ( progress % 2 == 0 ) {
            // Both ears of a tone share a number. Progress 3 and 4 select left_2 and right_2, from
            // (3+1)/2 and 4/2.
            drawableId = getResourceIdByName("png_headphone_right_${progress/2}")
            requireView().findViewById<ImageView>(R.id.iv_headphone).setImageResource(drawableId)
        } else {
            drawableId = getResourceIdByName("png_headphone_left_${(progress+1)/2}")
            requireView().findViewById<ImageView>(R.id.iv_headphone).setImageResource(drawableId)
        }
    }

    private fun showAlertHeadsetMissing() {
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setTitle(R.string.plug_headphones)
        dialog.setPositiveButton(getString(R.string.ok)
        ) { d, _ -> d.cancel() }
        val alertDialog = dialog.create()
        alertDialog.show()
        // The button colour is set after show(), since an AlertDialog has no buttons to return
        // before it is shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(requireContext(),R.color.color_accent_variant))
    }
    private fun showAlertSetVolumeMax() {
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setTitle(R.string.set_volume_max)
        dialog.setPositiveButton(getString(R.string.ok)
        ) { d, _ -> d.cancel() }
        val alertDialog = dialog.create()
        alertDialog.show()
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(requireContext(),R.color.color_accent_variant))
    }

    private fun showAlertAbortHearingTestDevice() {
        // The dialog cannot be cancelled, so the user must press OK. setStateIdle has already
        // stopped the test before this dialog appears.
        androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setTitle(R.string.ad_title_warning_bold)
            .setCancelable(false)
            .setMessage(R.string.message_abort_hearing_test_device)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create().show()
    }

    private fun showAlertAbortHearingTestVolume() {
        androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setTitle(R.string.ad_title_warning_bold)
            .setCancelable(false)
            .setMessage(R.string.message_abort_hearing_test_volume)
            .setPositiveButton(R.string.ok) { d, _ ->
                audioSettings.setVolumeMax()
                d.cancel()
            }.create().show()
    }

    private fun showAlertAbortHearingTest(){
        // Confirms leaving a running test. OK stops the tone and leaves the screen, while Cancel
        // only dismisses the dialog, so the current tone keeps playing and the test goes on.
        androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setTitle(R.string.ad_title_warning_bold)
            .setCancelable(false)
            .setMessage(R.string.ad_message_abort_hearing_test)
            .setPositiveButton(R.string.ok
            ) { _, _ ->
                tone.stopTone()
                findNavController().popBackStack()
            }
            .setNegativeButton(R.string.cancel
            ) { d, _ -> d.cancel() }.create().show()
    }

    private fun close() {
        // Both the close icon and the back button arrive here, and confirmation is asked only
        // while a test is running.
        if (isTesting) showAlertAbortHearingTest()
        else findNavController().popBackStack()
    }
}
