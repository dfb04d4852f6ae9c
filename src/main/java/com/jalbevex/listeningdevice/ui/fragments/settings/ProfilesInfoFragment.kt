/*
 * Shows the saved hearing profiles in a horizontal, snapping list. It draws the selected profile's
 * left and right audiograms as a line chart, with hearing-loss degree and description text for
 * each ear. Profiles arrive through MainViewModel.listProfiles and the ear filter through
 * hearingTestResultFilter. A local selectedProfile is set by the list observer and by the
 * adapter's tap callback, and the filter observer reads it. Every selection change resets the
 * filter, so the chart and analysis are only redrawn from inside the filter observer. Deleting
 * asks for confirmation, then removes the profile by uuid through ProfileManager.
 */
package com.jalbevex.listeningdevice.ui.fragments.settings

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.ui.adapters.ProfilesAdapterWithRemove
import com.jalbevex.listeningdevice.utils.AnalysisAudiogram
import com.jalbevex.listeningdevice.viewmodels.HearingTestResultFilter
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

class ProfilesInfoFragment : Fragment() {

    /**
     * Created or restored by ViewModelProvider(this), so each instance of this fragment gets its
     * own MainViewModel and filter state.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Assigned in onViewCreated after the list observer is registered; that observer only runs
     * once the view lifecycle is started, by which time this is set.
     */
    private lateinit var profilesAdapter: ProfilesAdapterWithRemove
    /**
     * Singleton used here only to remove a profile after the delete dialog is confirmed.
     */
    private val profileManager = ProfileManager.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profiles_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Captured by the list observer, the adapter callback and the filter observer; stays null
        // until a non-empty list arrives or the user picks a profile, and while null the chart and
        // analysis text are left as they are.
        var selectedProfile: Profile? = null
        mainViewModel.listProfiles.observe(viewLifecycleOwner) {
            profilesAdapter.profiles = it

            // An empty list keeps the previous selectedProfile and emits no filter change, so the
            // last drawn chart stays on screen.
            if (it.isNotEmpty()) {
                // Each new list selects its first entry, replacing any profile the user had
                // picked.
                selectedProfile = it[0]
                // Setting the filter is what triggers the redraw: the filter observer below reads
                // the selectedProfile assigned just above.
                mainViewModel.setHearingTestResultFilter("both_ear")
            }
        }

        // The first lambda handles a tap on a profile with its position; the second handles the
        // remove action.
        profilesAdapter = ProfilesAdapterWithRemove({ profile, isSelected, position ->
            if(isSelected) {
                // Already selected: reassign and redraw without scrolling.
                selectedProfile = profile
                mainViewModel.setHearingTestResultFilter("both_ear")
            } else {
                // A tap on a profile that is not selected scrolls it into view and records it as
                // the adapter's snapPosition before selecting it; both branches end by resetting
                // the filter.
                requireView().findViewById<RecyclerView>(R.id.rv_profiles).scrollToPosition(position)
                profilesAdapter.snapPosition = position
                selectedProfile = profile
                mainViewModel.setHearingTestResultFilter("both_ear")
            }
        }, { profile ->
            lifecycleScope.launchWhenCreated {
                // launchWhenCreated defers the dialog until the fragment's lifecycle is at least
                // CREATED.
                showDeleteDialog(profile)
            }
        })

        // for recyclerview
        val snapHelper = LinearSnapHelper()
        // LinearSnapHelper lets the horizontal list settle with one item centered after a scroll
        // or fling.
        snapHelper.attachToRecyclerView(requireView().findViewById(R.id.rv_profiles))

        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        val profilesRecyclerView = requireView().findViewById<RecyclerView>(R.id.rv_profiles)
        profilesRecyclerView.adapter = profilesAdapter
        profilesRecyclerView.layoutManager = layoutManager

        // Runs on every filter emission; the toggle backgrounds and checked states are refreshed
        // even when no profile is selected.
        mainViewModel.hearingTestResultFilter.observe(viewLifecycleOwner) { hearingTestResultFilter ->
            selectedProfile?.let { it ->
                val left = it.left
                val right = it.right

                setLineChart(left, right, hearingTestResultFilter)
                analyseAudiogram(it)
            }

            // layout_left_right and tb_left_right are the right-ear controls, driven by showRight.
            requireView().findViewById<FrameLayout>(R.id.layout_left_filter).background = ResourcesCompat.getDrawable(resources,
                if (hearingTestResultFilter.showLeft) R.drawable.ic_svg_left_filter_on else R.drawable.ic_svg_left_filter_off, null)
            requireView().findViewById<FrameLayout>(R.id.layout_left_right).background = ResourcesCompat.getDrawable(resources,
                if (hearingTestResultFilter.showRight) R.drawable.ic_svg_right_filter_on else R.drawable.ic_svg_right_filter_off, null)
            // Checked states are set from the filter, so what the toggles show follows the view
            // model rather than the buttons' own toggling on click.
            requireView().findViewById<ToggleButton>(R.id.tb_left_filter).isChecked = hearingTestResultFilter.showLeft
            requireView().findViewById<ToggleButton>(R.id.tb_left_right).isChecked = hearingTestResultFilter.showRight
        }

        requireView().findViewById<ToggleButton>(R.id.tb_left_filter).setOnClickListener {
            // The view model turns this key into the new showLeft and showRight; the filter
            // observer then redraws.
            mainViewModel.setHearingTestResultFilter("left_ear")
        }

        requireView().findViewById<ToggleButton>(R.id.tb_left_right).setOnClickListener {
            mainViewModel.setHearingTestResultFilter("right_ear")
        }

        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            findNavController().popBackStack()
        }
    }

    /**
     * utilities
     *
     */
    private fun setLineChart(left: DoubleArray, right: DoubleArray, hearingTestResultFilter: HearingTestResultFilter) {
        // Axis and style settings are reapplied on every redraw, before the new data is set.
        configureLineChart()
        val dataSets = createDataSets(left, right, hearingTestResultFilter)
        val lineData = LineData(dataSets)
        requireView().findViewById<LineChart>(R.id.line_chart).data = lineData
        // Without invalidate the chart would not repaint with the new LineData.
        requireView().findViewById<LineChart>(R.id.line_chart).invalidate() // refresh
    }

    /**
     * Returns both sets, left then right; an ear that is hidden gives an empty set. Each array
     * must hold at least eight values, read at indices 0 to 7.
     */
    private fun createDataSets(left: DoubleArray, right: DoubleArray, hearingTestResultFilter: HearingTestResultFilter): List<ILineDataSet> {
        val entriesLeft = ArrayList<Entry>()
        if(hearingTestResultFilter.showLeft) {
            // Point x=0 is pinned to y=0 under a blank axis label, and x=1..8 line up with the 125
            // to 8k labels. Each value is shifted up by 90, so a reading of -30 plots at 60 on the
            // 0 to 100 axis and a reading of 0 plots at 90.
            entriesLeft.add(Entry(0f, 0f))
            entriesLeft.add(Entry(1f, 90f + left[0].toFloat()))
            entriesLeft.add(Entry(2f, 90f + left[1].toFloat()))
            entriesLeft.add(Entry(3f, 90f + left[2].toFloat()))
            entriesLeft.add(Entry(4f, 90f + left[3].toFloat()))
            entriesLeft.add(Entry(5f, 90f + left[4].toFloat()))
            entriesLeft.add(Entry(6f, 90f + left[5].toFloat()))
            entriesLeft.add(Entry(7f, 90f + left[6].toFloat()))
            entriesLeft.add(Entry(8f, 90f + left[7].toFloat()))
        }
        val entriesRight = ArrayList<Entry>()
        if(hearingTestResultFilter.showRight) {
            entriesRight.add(Entry(0f, 0f))
            entriesRight.add(Entry(1f, 90f + right[0].toFloat()))
            entriesRight.add(Entry(2f, 90f + right[1].toFloat()))
            entriesRight.add(Entry(3f, 90f + right[2].toFloat()))
            entriesRight.add(Entry(4f, 90f + right[3].toFloat()))
            entriesRight.add(Entry(5f, 90f + right[4].toFloat()))
            entriesRight.add(Entry(6f, 90f + right[5].toFloat()))
            entriesRight.add(Entry(7f, 90f + right[6].toFloat()))
            entriesRight.add(Entry(8f, 90f + right[7].toFloat()))
        }

        val leftDataSet = LineDataSet(entriesLeft, "left").apply {
            // Smoothed cubic Bezier line, without point circles or value labels.
            mode = LineDataSet.Mode.CUBIC_BEZIER
            lineWidth = 2f
            setDrawCircles(false)
            setDrawValues(false)
            color = ResourcesCompat.getColor(resources, R.color.color_chart_line_left, null)
        }
        // Placeholder line below the visible range when both ears are hidden
        if(entriesLeft.isEmpty() && entriesRight.isEmpty()) {
            // A y of -1 lies below axisMinimum 0, so nothing shows. Keeping the entry count above
            // zero makes the chart draw its axes and grid instead of its no-data text.
            entriesRight.add(Entry(0f, -1f))
            entriesRight.add(Entry(1f, -1f))
            entriesRight.add(Entry(2f, -1f))
            entriesRight.add(Entry(3f, -1f))
            entriesRight.add(Entry(4f, -1f))
            entriesRight.add(Entry(5f, -1f))
            entriesRight.add(Entry(6f, -1f))
            entriesRight.add(Entry(7f, -1f))
            entriesRight.add(Entry(8f, -1f))
        }
        val rightDataSet = LineDataSet(entriesRight, "right").apply {
            mode = LineDataSet.Mode.CUBIC_BEZIER
            lineWidth = 2f
            setDrawCircles(false)
            setDrawValues(false)
            color = ResourcesCompat.getColor(resources, R.color.color_chart_line_right, null)
        }

        return arrayListOf(leftDataSet, rightDataSet)
    }

    private fun configureLineChart() {
        val lineChart = requireView().findViewById<LineChart>(R.id.line_chart)
        lineChart.setDrawBorders(false)
        // With touch disabled the chart cannot be zoomed or dragged and always shows the fixed 0
        // to 100 range.
        lineChart.isTouchEnabled = false
        // A hardware layer is set together with the line paint's shadow: black, radius 2, offset 2
        // right and 2 down.
        lineChart.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        lineChart.renderer.paintRender.setShadowLayer(2f, 2f, 2f, Color.BLACK)

        lineChart.axisRight.apply {
            setDrawGridLines(false)
            setDrawLabels(false)
            setDrawAxisLine(false)
        }

        lineChart.axisLeft.apply {
            gridColor = ResourcesCompat.getColor(lineChart.resources, R.color.color_chart_grid, null)
            textColor = ResourcesCompat.getColor(lineChart.resources, R.color.secondary_text, null)
            // With minimum 0, maximum 100 and granularity 20, six labels give 0, 20, 40, 60, 80
            // and 100.
            labelCount = 6
            axisMinimum = 0f
            axisMaximum = 100f
            isGranularityEnabled = true
            granularity = 20f
        }

        lineChart.xAxis.apply {
            gridColor = ResourcesCompat.getColor(lineChart.resources, R.color.color_chart_grid, null)
            textColor = ResourcesCompat.getColor(lineChart.resources, R.color.secondary_text, null)
            position = XAxis.XAxisPosition.BOTTOM
            // Labels are looked up by each entry's x index: index 0 is blank, 1 is 125 and 8 is
            // 8k, matching the nine points per ear.
            valueFormatter = IndexAxisValueFormatter(listOf("", "125", "250", "0.5k", "1k", "2k", "3k", "4k", "8k"))
        }

        val description = Description()
        // The description and the legend are both turned off, so the ears are told apart only by
        // line color.
        description.isEnabled = false
        lineChart.description = description
        lineChart.legend.isEnabled = false
    }

    /**
     * Public; called from the adapter's remove callback through lifecycleScope.
     */
    fun showDeleteDialog(profile: Profile) {
        // OK removes the profile by uuid through ProfileManager, and this method does not itself
        // touch the adapter or selectedProfile; Cancel only closes the dialog.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(requireContext().getString(R.string.alert_record_deleting_title))
            .setMessage(
                String.format(
                    getString(R.string.alert_profile_deleting_message_title),
                    profile.name,
                )
            )
            .setPositiveButton(requireContext().getString(R.string.ok)) { dialog, which ->
                profileManager.removeProfile(profile.uuid)
            }
            .setNegativeButton(
                requireContext().getString(R.string.cancel)
            ) { dialog, which ->
                dialog.cancel()
            }
        builder.show()
    }

    /**
     * Both ears are analyzed whatever the filter, so the degree and description texts stay filled
     * in even when an ear's line is hidden.
     */
    private fun analyseAudiogram(profile: Profile) {
        val audiogramLeft = AnalysisAudiogram(profile.left)
        val audiogramRight = AnalysisAudiogram(profile.right)

        requireView().findViewById<TextView>(R.id.hl_degreeL).text = audiogramLeft.getHLDegree(requireContext())
        requireView().findViewById<TextView>(R.id.hl_degreeR).text = audiogramRight.getHLDegree(requireContext())
        requireView().findViewById<TextView>(R.id.hl_descriptionL).text = audiogramLeft.getHLDescription(requireContext())
        requireView().findViewById<TextView>(R.id.hl_descriptionR).text = audiogramRight.getHLDescription(requireContext())
    }
}
