/*
 * Runs the recorder screen: start, pause and stop buttons, a live waveform with a timer, and a
 * list of saved recordings. Taps are forwarded to RecordingViewModel, which returns status codes
 * when recording starts. The view model also emits LiveData for the record list, progress,
 * one-shot commands and recorder state, and the fragment observes these to redraw. While the
 * preference flag SP_RA_NEED reads true, which is its default, a nonzero remote-config ReviewMode
 * makes the start button show a review prompt instead of recording. Stopping opens a name dialog
 * that either saves or discards the take. Choosing a listed record hands it to the activity-scoped
 * MainViewModel and opens the player.
 */
package com.jalbevex.listeningdevice.ui.fragments.recorder

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.analytics.Analytics
import com.jalbevex.listeningdevice.media.interfaces.IDectoneRecorder
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.ui.adapters.RecordsAdapter
import com.jalbevex.listeningdevice.ui.customs.DialogRecordNameChooser
import com.jalbevex.listeningdevice.ui.customs.RecorderVisualizer
import com.jalbevex.listeningdevice.utils.askReviewApp
import com.jalbevex.listeningdevice.utils.askReviewAppWithStars
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import com.jalbevex.listeningdevice.viewmodels.RecordingViewModel
import java.util.Locale

class RecorderFragment : Fragment() {

    companion object {
        private const val TAG = "RecorderFragment"
    }

    /**
     * Both are taken when the fragment is constructed, before it is attached. The preferences come
     * from the application context, so no fragment context is needed.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(App.context)
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    private lateinit var recordingViewModel: RecordingViewModel
    private lateinit var visualizer: RecorderVisualizer

    /**
     * Cached copy of SP_RA_NEED, reread in onViewCreated and onResume. The start button reads this
     * field at tap time, so a refresh in onResume takes effect on the next tap.
     */
    private var needToReview = true
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recorder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialize properties
        recordingViewModel = ViewModelProvider(this).get(RecordingViewModel::class.java)
        // The callback is empty, so granting the permission does not start recording. The user has
        // to tap start again.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        visualizer = view.findViewById(R.id.recorder_visualizer)

        needToReview = sp.getBoolean("SP_RA_NEED", true)
        // Remote config is consulted only when the flag is true. For example, flag true and
        // ReviewMode 2 shows the review layout, and taps open the star prompt. Flag false gives 0,
        // and taps record normally.
        val reviewMode = needToReview.let {
            when (it) {
                true -> remoteConfig.getLong("ReviewMode")
                false -> 0L
            }
        }
        requireView().findViewById<View>(R.id.layout_review).visibility =
            if (needToReview && reviewMode != 0L) View.VISIBLE else View.GONE




        // Set UI listeners and controls
        requireView().findViewById<ImageView>(R.id.iv_start_recording).setOnClickListener {
            // reviewMode is the local captured at view creation, but needToReview is the field. If
            // onResume later reads the flag as false, this check fails and the tap records. Any
            // nonzero mode other than 1 or 2, such as 3, swallows the tap with no prompt.
            if (needToReview && reviewMode != 0L) {
                when (reviewMode) {
                    1L -> {
                        askReviewApp(requireContext())
                        return@setOnClickListener
                    }
                    2L -> {
                        askReviewAppWithStars(requireContext())
                        return@setOnClickListener
                    }
                    else -> return@setOnClickListener
                }
            }
            // Logged before the permission check, so a tap that only requests the permission is
            // still counted.
            Analytics.startDictaphone()
            if (ContextCompat.checkSelfPermission(
                    App.context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                // -1 shows the lack-of-space dialog and -2 shows a failure toast. Any other value
                // is treated as success and the UI waits for the state observer.
                val result = recordingViewModel.onStartPauseRecordingToFile()
                if (result == -1) {
                    showAlertLackOfSpace()
                }
                if (result == -2) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.recording_to_file_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Calls the same view model method as start but skips the review and permission checks.
        // Its pause or play icon is set by updateUIWithState.
        requireView().findViewById<ImageView>(R.id.iv_play_recording).setOnClickListener {
            val result = recordingViewModel.onStartPauseRecordingToFile()
            if (result == -1) {
                showAlertLackOfSpace()
            }
            if (result == -2) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.recording_to_file_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_stop_recording).setOnClickListener {
            pickRecordName()
        }
        // The record is passed to the view model and then stored in the activity-scoped
        // MainViewModel before navigating. This order lets the player screen find it.
        val adapter = RecordsAdapter { data: MicRecord ->
            Analytics.playRecord()
            recordingViewModel.onPlayRecord(data)
            ViewModelProvider(requireActivity())[MainViewModel::class.java].setCurrentRecord(data)
            // Start playing selected record
            findNavController().navigate(R.id.action_recorder_fragment_to_records_player_fragment)
        }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_records)
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Subscribe on liveData
        recordingViewModel.getUserRecords().observe(viewLifecycleOwner) { records ->
            adapter.records = records
        }
        // args.progress is in milliseconds, matching getTimerString.
        recordingViewModel.progressChanged.observe(viewLifecycleOwner) { args ->
            visualizer.progress(args.lastAmplitude, args.progress)
            requireView().findViewById<TextView>(R.id.tv_recording_time).text =
                getTimerString(args.progress)
        }
        // Only the two save commands act. Null, COMMAND_NONE and any other value are ignored. Both
        // save outcomes clear the waveform and timer before the toast.
        recordingViewModel.commands.observe(viewLifecycleOwner) { cmd ->
            if (cmd == null || cmd == RecordingViewModel.COMMAND_NONE) return@observe
            when (cmd) {
                // Saving failed
                RecordingViewModel.COMMAND_SAVE_FAIL -> {
                    resetVisualizer()
                    Toast.makeText(
                        activity,
                        getString(R.string.save_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Saving succeeded
                RecordingViewModel.COMMAND_SAVE_SUCCESS -> {
                    resetVisualizer()
                    Toast.makeText(
                        activity,
                        getString(R.string.save_success),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Every recorder state change is turned into button icons and group visibility.
        recordingViewModel.getRecorderState().observe(viewLifecycleOwner) { newState ->
            updateUIWithState(newState)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, before the commands LiveData can redeliver its last value to the
        // observer when the view returns.
        recordingViewModel.clearCommand()
    }

    /**
     * Restores the timer and the waveform head frame from the view model, so a returning view
     * shows the current take rather than an empty one.
     */
    override fun onResume() {
        super.onResume()
        // Set starting playback time
        requireView().findViewById<TextView>(R.id.tv_recording_time).text =
            getTimerString(recordingViewModel.getTimerCurrent())
        // Show player waves from the head frame.
        visualizer.setInitialData(recordingViewModel.headFrame)
        // Re-check whether the review prompt should still be shown
        if (requireView().findViewById<View>(R.id.layout_review).visibility == View.VISIBLE) {
            // The review layout is only hidden here, never reshown. Once GONE, it can only
            // reappear when onViewCreated runs again.
            needToReview = sp.getBoolean("SP_RA_NEED", true)
            val reviewMode = needToReview.let {
                when (it) {
                    true -> remoteConfig.getLong("ReviewMode")
                    false -> 0L
                }
            }
            requireView().findViewById<View>(R.id.layout_review).visibility =
                if (needToReview && reviewMode != 0L) View.VISIBLE else View.GONE
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    /// INTERNAL METHODS
    // -----------------------------------------------------------------------------------------------------------------
    private fun showAlertLackOfSpace() {
        // Shown when recording returns -1.
        AlertDialog.Builder(requireContext())
            .setMessage(App.context.getString(R.string.lack_of_space))
            .setTitle(getString(R.string.ad_title_warning_bold))
            .create().show()
    }

    private fun pickRecordName() {
        val activity = activity as Activity
        // A stateGUI of STATE_GUI_RECORDING_TO_BUFFER is treated as still recording when the name
        // dialog is built.
        val isRecordingState = recordingViewModel.stateGUI == RecordingViewModel.STATE_GUI_RECORDING_TO_BUFFER
        // onOk only requests the save, and the visualizer is reset later when the commands
        // observer receives a save result. onCancel resets it at once, because no command follows
        // a discard here.
        DialogRecordNameChooser(activity, isRecordingState)
            .create(object : DialogRecordNameChooser.NameChooserCallback {
                override fun onOk(name: String) {
                    recordingViewModel.onSaveRecord(name)
                }

                override fun onCancel() {
                    recordingViewModel.onCancelNameRecord()
                    resetVisualizer()
                }
            })
    }

    /**
     * Redraws the recording controls whenever the recorder state LiveData emits.
     */
    private fun updateUIWithState(uiState: IDectoneRecorder.State) {
        when (uiState) {
            // Hides the idle controls, shows the recording controls, and sets the pause and stop
            // icons.
            IDectoneRecorder.State.RECORDING_TO_FILE -> {
                requireView().findViewById<Group>(R.id.group_recording_idle).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_recording_recording).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_play_recording)
                    .setImageResource(R.drawable.png_pause_recording)
                requireView().findViewById<ImageView>(R.id.iv_stop_recording)
                    .setImageResource(R.drawable.png_stop_recording)
            }

            // Only the play icon changes. The groups keep whatever RECORDING_TO_FILE set, so the
            // recording controls stay visible while paused.
            IDectoneRecorder.State.PAUSED -> {
                requireView().findViewById<ImageView>(R.id.iv_play_recording)
                    .setImageResource(R.drawable.png_play_recording)
            }
            else -> {
                // Every other state returns to the idle controls. Button icons are left as they
                // were.
                requireView().findViewById<Group>(R.id.group_recording_idle).visibility = View.VISIBLE
                requireView().findViewById<Group>(R.id.group_recording_recording).visibility = View.GONE
            }
        }
    }

    /**
     * Clears the waveform to an empty frame, zeroes the progress and shows 00:00:0. Called after
     * any save outcome and after a cancelled name.
     */
    private fun resetVisualizer() {
        visualizer.setInitialData(ByteArray(0))
        visualizer.progress(0, 0)
        requireView().findViewById<TextView>(R.id.tv_recording_time).text = getTimerString(0)
    }

    /**
     * Formats milliseconds as minutes:seconds:tenths. For example, 125340 gives seconds 125,
     * minutes 2, remaining seconds 5 and tenths 340 / 100 = 3, so the result is "02:05:3". Minutes
     * above 99 print more than two digits.
     */
    private fun getTimerString(time: Long): String {
        val seconds = time / 1000
        val minutes = seconds / 60
        // Keeps the milliseconds below one second, then drops the hundredths by integer division.
        val tenthsOfSecond = (time - ((time / 1000) * 1000)) / 100
        return String.format(
            Locale.getDefault(),
            "%02d:%02d:%d",
            minutes,
            seconds - (minutes * 60),
            tenthsOfSecond
        )
    }
}
