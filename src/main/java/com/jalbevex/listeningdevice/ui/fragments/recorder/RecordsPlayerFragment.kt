/*
 * Plays back one recording picked in the activity-shared MainViewModel, driving playback through a
 * PlayerViewModel owned by this fragment and wiring the noise-suppression, super-boost and
 * output-gain controls. onViewCreated fetches the view models, gives the player the last profile,
 * then attaches click and seek listeners and observes the player's progress and numeric command
 * codes. The isPlaying flag and the play icon change only when those commands arrive, so button
 * taps only ask the player to pause or resume. Each paid control first asks BillingViewModel
 * whether the app is purchased and otherwise opens the purchases screen, and onDestroy stops
 * playback.
 */
package com.jalbevex.listeningdevice.ui.fragments.recorder

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.ui.customs.CircularSeekBar
import com.jalbevex.listeningdevice.ui.customs.PlayerVisualizer
import com.jalbevex.listeningdevice.viewmodels.BillingViewModel
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import com.jalbevex.listeningdevice.viewmodels.PlayerViewModel

import java.io.File

class RecordsPlayerFragment : Fragment() {

    /**
     * Obtained with the fragment as owner, so its state belongs to this screen rather than the
     * activity.
     */
    private lateinit var playerViewModel: PlayerViewModel
    /**
     * Obtained from the activity, so its records, profiles and denoiser, super-boost and gain
     * settings are shared with other screens.
     */
    lateinit var mainViewModel: MainViewModel
    /**
     * Chooses whether a tap on the play button pauses or resumes; set only through setPlaying from
     * player commands.
     */
    private var isPlaying = false
    private lateinit var playerVisualizer: PlayerVisualizer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_records_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset for each new view, because the fragment instance can outlive its view; the real
        // state is learned again from player commands.
        isPlaying = false
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        playerViewModel = ViewModelProvider(this).get(PlayerViewModel::class.java)

        val billingViewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)

        // Only the last profile in the list goes to the player; a null list leaves the profile
        // unset.
        mainViewModel.listProfiles.value?.let {
            playerViewModel.setProfile(it.last())
        }

        // A null record shows an empty name instead of failing.
        val currentRecord = mainViewModel.currentRecord.value as MicRecord?
        requireView().findViewById<TextView>(R.id.tv_record_name).text = currentRecord?.fileName ?: ""

        playerVisualizer = view.findViewById(R.id.player_visualizer)
        // Drags on the visualizer become seeks, and the resulting progress returns through the
        // observer below.
        playerVisualizer.setProgressListener { progress -> playerViewModel.seekTo(progress) }

        playerViewModel.progress.observe(viewLifecycleOwner) {
            it?.let { playerVisualizer.setProgress(it) }
        }

        requireView().findViewById<ImageView>(R.id.iv_record_play)
            .setOnClickListener {
                // The icon is not swapped here; it changes only when the player replies with
                // PLAYBACK_STARTED, PLAYBACK_PAUSED or PLAYBACK_FINISHED.
                if (!isPlaying) playerViewModel.resumePlayback() else playerViewModel.pause()
            }

        // Paints the toggle from the stored setting before any click, so it matches state kept in
        // MainViewModel.
        denoiserUIConfigure()
        requireView().findViewById<LinearLayout>(R.id.layout_noise_suppression)
            .setOnClickListener {
                if (!billingViewModel.appPurchased()) {
                    findNavController().navigate(R.id.action_records_player_fragment_to_purchases_fragment)
                } else {
                    // The setting is flipped in the view model and the UI is repainted from it, so
                    // no local copy can drift.
                    mainViewModel.inverseDenoiser()
                    denoiserUIConfigure()
                }
            }

        superBoostUIConfigure()
        requireView().findViewById<LinearLayout>(R.id.layout_super_boost)
            .setOnClickListener {
                if (!billingViewModel.appPurchased()) {
                    findNavController().navigate(R.id.action_records_player_fragment_to_purchases_fragment)
                } else {
                    mainViewModel.inverseSuperBoost()
                    superBoostUIConfigure()
                }
            }

        requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags act; the programmatic setProgress in onResume neither saves
                    // the gain again nor opens the purchases screen.
                    if (fromUser) {
                        // The stored gain is a fraction of the bar's max: with max 100 and
                        // progress 25 the gain is 0.25.
                        if (!billingViewModel.appPurchased()) {
                            findNavController().navigate(R.id.action_records_player_fragment_to_purchases_fragment)
                        } else mainViewModel.setOutputGain(progress * 1.0 / seekBar.max)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

        requireView().findViewById<ImageView>(R.id.iv_share_record).setOnClickListener {
            // Nothing happens when the player has no current record.
            playerViewModel.getCurrentRecord()?.let {
                shareRecord(it)
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_delete_record).setOnClickListener {
            // The player view model decides whether deletion is allowed; otherwise only a short
            // toast is shown.
            if (playerViewModel.canDeleteRecord())
                showDeleteDialog()
            else
                Toast.makeText(context, getString(R.string.deleting_impossible), Toast.LENGTH_SHORT).show()
        }

        setCentralElementParams()

        // Numeric command codes emitted by the player view model
        playerViewModel.commands.observe(viewLifecycleOwner) {
            // Codes not listed here are ignored.
            when (it) {
                // Heavy processing ending and playback starting both reload the visualizer with
                // the player's current record.
                PlayerViewModel.HEAVY_PROCESS_STOP -> {
                    showRecordVisualiser()
                }
                PlayerViewModel.DELETING_CANCELED -> {
                    Toast.makeText(requireActivity(),
                        getString(R.string.player_deleting_canceled),
                        Toast.LENGTH_LONG).show()
                }
                PlayerViewModel.PLAYBACK_PAUSED -> {
                    setPlaying(false)
                }
                // Finishing is handled like pausing: the play icon returns and the next tap
                // resumes.
                PlayerViewModel.PLAYBACK_FINISHED -> {
                    setPlaying(false)
                }
                PlayerViewModel.PLAYBACK_STARTED -> {
                    showRecordVisualiser()
                    setPlaying(true)
                }
                // The close button only calls closePlayer; the screen is popped here, when the
                // player sends this code.
                PlayerViewModel.CLOSE_PLAYER -> {
                    findNavController().popBackStack()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            playerViewModel.closePlayer()
        }
    }

    override fun onResume() {
        super.onResume()

        // Turns the stored fraction back into a bar position: gain 0.25 with max 100 gives 25, and
        // toInt truncates. Running in onResume refreshes it each time the screen returns.
        requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain)
            .setProgress((mainViewModel.getOutputGain() * requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).max).toInt())
    }

    /**
     * Moves the play button down by an amount taken from the gain bar's measured height.
     */
    private fun setCentralElementParams() {

        requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain)
            .post {
                val marginInDp = 8f
                val marginInPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    marginInDp,
                    resources.displayMetrics
                ).toInt()

                // Example: a bar 700 px tall on a screen where 8 dp is 16 px gives 700 / 1.4 - 16
                // = 484 px of top margin.
                val topMargin =
                    (requireView().findViewById<CircularSeekBar>(R.id.sb_mic_gain).height / 1.4 - marginInPx).toInt()

                // The cast requires the play button's parent to be a ConstraintLayout.
                val layoutParams =
                    requireView().findViewById<ImageView>(R.id.iv_record_play).layoutParams as ConstraintLayout.LayoutParams
                layoutParams.setMargins(0, topMargin, 0, 0)
                // Assigning the params back makes the view lay itself out again with the new
                // margin.
                requireView().findViewById<ImageView>(R.id.iv_record_play).layoutParams = layoutParams
            }
    }

    private fun showRecordVisualiser() {
        playerViewModel.getCurrentRecord()?.let {
            playerVisualizer.setData(it)
        }
    }

    /**
     * Keeps isPlaying and the play/pause icon in step; every command that changes playback state
     * goes through here.
     */
    private fun setPlaying(playing: Boolean) {
        isPlaying = playing
        if (playing) {
            requireView().findViewById<ImageView>(R.id.iv_record_play)
                .setImageResource(R.drawable.png_pause_recording)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_record_play)
                .setImageResource(R.drawable.png_play_recording)
        }
    }

    /**
     * Icon, label color and background change together, from the on or off set, according to the
     * current setting.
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

    /**
     * Same pattern as the denoiser toggle, for the super-boost setting.
     */
    private fun superBoostUIConfigure() {
        if (mainViewModel.isSuperBoost()) {
            requireView().findViewById<ImageView>(R.id.iv_super_boost)
                .setImageResource(R.drawable.ic_svg_super_boost_on)
            requireView().findViewById<TextView>(R.id.tv_super_boost)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.color_accent_variant_2, null))
            requireView().findViewById<LinearLayout>(R.id.layout_super_boost)
                .background = ResourcesCompat.getDrawable(resources, R.drawable.background_super_boost_on, null)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_super_boost)
                .setImageResource(R.drawable.ic_svg_super_boost_off)
            requireView().findViewById<TextView>(R.id.tv_super_boost)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.secondary_text, null))
            requireView().findViewById<LinearLayout>(R.id.layout_super_boost)
                .background = ResourcesCompat.getDrawable(resources, R.drawable.background_super_boost_off, null)
        }
    }

    private fun shareRecord(record: MicRecord) {
        // FileProvider turns the file path into a content URI; the authority string must match a
        // provider the app declares, or getUriForFile throws.
        val attachment = FileProvider.getUriForFile(
            requireContext(),
            "com.listeningdevice.hearingaid.provider",
            File(record.path)
        )
        val sendIntent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, attachment)
        // The MIME type is message/rfc822, not an audio type, so receiving apps are matched by
        // that type.
        sendIntent.type = "message/rfc822"
        // When no app can take the intent, the exception is only logged and the user sees nothing.
        try {
            startActivity(sendIntent)
        } catch (ex: Exception) {
            Log.d(TAG, ex.message.toString())
        }
    }

    /**
     * OK calls confirmDeleting and Cancel calls stopDeleting; the dialog itself deletes nothing.
     */
    private fun showDeleteDialog() {
        val record = playerViewModel.getCurrentRecord()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(requireContext().getString(R.string.alert_record_deleting_title))
            .setMessage(String.format(getString(R.string.alert_record_deleting_message_title), record!!.title))
            .setPositiveButton(requireContext().getString(R.string.ok)) { _, _ ->
                playerViewModel.confirmDeleting()
            }
            .setNegativeButton(requireContext().getString(R.string.cancel)) { _, _ ->
                playerViewModel.stopDeleting()
            }
        builder.show()
    }

    override fun onDestroy() {
        // Stops playback before the superclass call when the fragment itself is destroyed, not
        // just its view.
        playerViewModel.stopPlayback()
        super.onDestroy()
    }

    companion object {
        /**
         * Tag for log messages from shareRecord.
         */
        private const val TAG = "RecordsPlayerFragment"
    }
}
