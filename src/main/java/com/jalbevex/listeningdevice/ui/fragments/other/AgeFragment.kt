/*
 * Lets the user pick an age from a vertical, snapping list and stores the pick in the default
 * shared preferences. The snap helper makes scrolling settle with one item centred. The save
 * button asks getAgeViewCentral which adapter position is nearest the centre. It saves that
 * position under "SP Chosen Age" and navigates to the hearing aid screen, and it does nothing if
 * no valid position is found.
 */
package com.jalbevex.listeningdevice.ui.fragments.other

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.ui.adapters.AgeAdapter
import com.jalbevex.listeningdevice.ui.customs.AgeItemDecoration

class AgeFragment : Fragment() {

    companion object {
        private const val TAG = "AgeFragment"
    }

    private val sp = PreferenceManager.getDefaultSharedPreferences(App.context)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_age, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // region RecycleView At the Center
        requireView().findViewById<RecyclerView>(R.id.rv_age).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // Snapping leaves one row centred after each scroll, which is the row the save button
        // treats as the chosen age.
        LinearSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rv_age))
        requireView().findViewById<RecyclerView>(R.id.rv_age).apply {
            adapter = AgeAdapter()
            addItemDecoration(AgeItemDecoration())
            // fix to normal layout
            scrollToPosition(1)
        }
        // endregion

        requireView().findViewById<AppCompatButton>(R.id.btn_save_age).setOnClickListener {
            // A null result makes the click a no-op, so nothing is saved and the screen stays.
            val ageIndex = getAgeViewCentral() ?: return@setOnClickListener
            Log.d(TAG, "age $ageIndex")

            // Stores the adapter position (0, 1 or 2), not an age value, so readers of this key
            // must map the index themselves.
            sp.edit().putInt("SP Chosen Age", ageIndex).apply()

            findNavController().navigate(R.id.action_age_fragment_to_hearing_aid_fragment)
        }
    }

    // returns the adapter position (0..2) of the centred age item, or null
    private fun getAgeViewCentral() : Int? {
        // Returns the child nearest the list's centre for this layout manager, or null when there
        // is no child to pick.
        val view = LinearSnapHelper().findSnapView(requireView().findViewById<RecyclerView>(R.id.rv_age).layoutManager) ?: return null
        // Positions 0 to 2 pass through unchanged, and any other position maps to null; for
        // example, position 3 gives null and the save is skipped.
        return when (requireView().findViewById<RecyclerView>(R.id.rv_age).getChildAdapterPosition(view)) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> null
        }
    }

}
