/*
 * Collects a name and an icon for a new hearing profile, then saves it and moves on to the profile
 * graph screen. The icon list reports taps into a local icon number, and the save button reads
 * that number together with the typed name. The button writes both onto the activity-scoped view
 * model's profileModelNew, builds a Profile from it, and fills in a generated name if the field is
 * empty. It rejects a name the manager reports as invalid, then asks the manager to store the
 * profile. On success it records the profile as the last one and sets a first-profile preference
 * flag; on failure it shows an alert that navigates to the same screen.
 */
package com.jalbevex.listeningdevice.ui.fragments.hearingtest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.ui.adapters.ProfileIconsAdapter
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

class SaveProfileFragment : Fragment() {

    /**
     * The profile manager instance is used for naming checks and storage, and the preferences come
     * from the application context rather than this fragment.
     */
    private val profileManager = ProfileManager.getInstance()
    private val sp = PreferenceManager.getDefaultSharedPreferences(App.context)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_save_profile, container, false)
    }

    // icon is stored in integer
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so profileModelNew carries whatever other fragments of that
        // activity stored in it before this screen.
        val viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        // region Profile Icon Recycle View Logic
        // first icon has number 1
        var iconNumber = 1
        val listImageNumber = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16)
        // Each tap overwrites iconNumber. The save handler reads it only at click time, so the
        // last tapped icon wins, and it stays 1 if none is tapped.
        val profileIconsAdapter = ProfileIconsAdapter(listImageNumber) { imageNumber ->
            iconNumber = imageNumber
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_profile_icons)
        recyclerView.adapter = profileIconsAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // endregion

        val saveBtn = requireView().findViewById<AppCompatButton>(R.id.btn_save_profile)
        saveBtn.setOnClickListener {
            // Name and icon must be written onto the model before createNewProfile, because the
            // Profile is built from the model's current values.
            val profileModel = viewModel.profileModelNew
            profileModel.name = requireView().findViewById<EditText>(R.id.et_profile_name).text.toString()
            profileModel.imageNumber = iconNumber

            val profile = Profile.createNewProfile(profileModel)

            // if profile name is null or empty i generate valid name to this profile
            if (profile.name == null || profile.name.isNullOrEmpty()) {
                profileManager.generateValidNameToProfile(profile)
                // The name the manager leaves on the profile is copied back, so the view model
                // matches what is being saved.
                viewModel.profileModelNew.name = profile.name
            }

            // if same name return user back to fragment and show notification
            if (!profileManager.checkValidName(profile)) {
                // Returning here saves nothing and keeps the user on this screen with the keyboard
                // still open, so they can change the name.
                showAlertSameNameProfile()
                return@setOnClickListener
            }

            // hide keyboard for user
            val imm = this@SaveProfileFragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.et_profile_name).windowToken, 0)

            // The Boolean from putProfile alone decides between moving on and showing the failure
            // alert.
            if (profileManager.putProfile(profile)) {
                // set profile as last (current) profile
                ProfileSettings.getInstance().uuidLastProfile = profile.uuid

                // Only the first successful save writes the flag, because once it is true the
                // check skips the write.
                if (!sp.getBoolean("SP Create First Profile", false)) {
                    sp.edit().putBoolean("SP Create First Profile", true).apply()
                }

                findNavController().navigate(R.id.action_save_profile_fragment_to_graph_profile_fragment)
            } else {
                showAlertDontSaveProfile()
            }
        }
    }

    private fun showAlertSameNameProfile() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ad_title_warning_bold)
            .setMessage(R.string.ad_message_same_name_profile)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }

    private fun showAlertDontSaveProfile() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ad_title_warning_bold)
            .setMessage(R.string.ad_message_dont_save_profile)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                findNavController().navigate(R.id.action_save_profile_fragment_to_graph_profile_fragment)
                // Confirming the failure alert still leaves this screen, for the same destination
                // as a successful save.
                dialog.cancel()
            }
            .create()
            .show()
    }
}
