/*
 * Shows a saved hearing profile as a line chart with left and right ear toggles and a
 * hearing-level summary per ear. onCreate takes the profile from the activity-scoped
 * MainViewModel. onViewCreated then observes the filter, and each emission redraws the chart via
 * setLineChart, restyles both filter buttons and refills the degree and description texts. The
 * filter buttons only send "left_ear" or "right_ear" to the view model, so every visual change
 * arrives through that observer. The complete button leaves the screen and, depending on a remote
 * config value, sets the app rate state.
 */
package com.jalbevex.listeningdevice.ui.fragments.hearingtest

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.utils.AnalysisAudiogram
import com.jalbevex.listeningdevice.viewmodels.HearingTestResultFilter
import com.jalbevex.listeningdevice.viewmodels.MainViewModel

class GraphProfileFragment(
): Fragment() {

    /**
     * Assigned in onCreate, which runs before onViewCreated, so the observer can read it without
     * an initialization error; it keeps the reference taken at that moment rather than fetching it
     * again from the view model.
     */
    private lateinit var sharedProfileModelNew: Profile.ModelNew
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this is the same MainViewModel instance that onViewCreated
        // uses for the filter and click handlers.
        sharedProfileModelNew = ViewModelProvider(requireActivity())[MainViewModel::class.java].profileModelNew
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_graph_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]

        // Tied to viewLifecycleOwner, so updates stop once this view is destroyed; every emission
        // rebuilds the chart, buttons and texts from the current showLeft and showRight flags.
        viewModel.hearingTestResultFilter.observe(viewLifecycleOwner) { hearingTestResultFilter ->
            val left = sharedProfileModelNew.left
            val right = sharedProfileModelNew.right

            // Line Chart
            setLineChart(left, right, hearingTestResultFilter)

            // Filter
            requireView().findViewById<FrameLayout>(R.id.layout_left_filter).background =
                ResourcesCompat.getDrawable(
                    this.resources,
                    if (hearingTestResultFilter.showLeft) R.drawable.ic_svg_left_filter_on else R.drawable.ic_svg_left_filter_off,
                    null,
                )
            // The outer frame swaps its icon while the inner button frame swaps its background, so
            // both layers follow the same flag.
            requireView().findViewById<FrameLayout>(R.id.btn_left_filter).background =
                ResourcesCompat.getDrawable(
                    this.resources,
                    if (hearingTestResultFilter.showLeft) R.drawable.background_test_result_filter_on else R.drawable.background_test_result_filter_off,
                    null
                )
            // The label uses the chart filter text color when the ear is shown and the accent
            // color when it is hidden.
            requireView().findViewById<TextView>(R.id.tv_left_filter).setTextColor(
                ResourcesCompat.getColor(
                    this.resources,
                    if (hearingTestResultFilter.showLeft) R.color.color_chart_filter_text else R.color.color_accent,
                    null
                )
            )

            // The right ear controls mirror the left ones, driven by showRight.
            requireView().findViewById<FrameLayout>(R.id.layout_right_filter).background =
                ResourcesCompat.getDrawable(
                    this.resources,
                    if (hearingTestResultFilter.showRight) R.drawable.ic_svg_right_filter_on else R.drawable.ic_svg_right_filter_off,
                    null
                )
            requireView().findViewById<FrameLayout>(R.id.btn_right_filter).background =
                ResourcesCompat.getDrawable(
                    this.resources,
                    if (hearingTestResultFilter.showRight) R.drawable.background_test_result_filter_on else R.drawable.background_test_result_filter_off,
                    null
                )
            requireView().findViewById<TextView>(R.id.tv_right_filter).setTextColor(
                ResourcesCompat.getColor(
                    this.resources,
                    if (hearingTestResultFilter.showRight) R.color.color_chart_filter_text else R.color.color_accent,
                    null
                )
            )

            // Hearing level analysis
            val audiogramLeft = AnalysisAudiogram(left)
            // Built from the raw profile arrays, not the shifted chart values, and set whatever
            // the filter says, so a hidden ear still shows its degree and description.
            val audiogramRight = AnalysisAudiogram(right)


            requireView().findViewById<TextView>(R.id.hl_degreeL).text =  audiogramLeft.getHLDegree(requireContext())
            requireView().findViewById<TextView>(R.id.hl_degreeR).text = audiogramRight.getHLDegree(requireContext())

            requireView().findViewById<TextView>(R.id.hl_descriptionL).text = audiogramLeft.getHLDescription(requireContext())
            requireView().findViewById<TextView>(R.id.hl_descriptionR).text = audiogramRight.getHLDescription(requireContext())

        }

        // The click does not toggle anything here; the view model works out the new filter and the
        // observer above restyles the screen.
        requireView().findViewById<FrameLayout>(R.id.btn_left_filter).setOnClickListener {
            viewModel.setHearingTestResultFilter("left_ear")
        }
        requireView().findViewById<FrameLayout>(R.id.btn_right_filter).setOnClickListener {
            viewModel.setHearingTestResultFilter("right_ear")
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_complete).setOnClickListener {
            findNavController().popBackStack()
            // Runs after the pop; only a remote value of exactly 3 sets the rate state.
            if (remoteConfig.getLong("ShowAndroidRate") == 3L) {
                viewModel.setAppRateState(true)
            }
        }
    }
    /**
     * Styling is applied before the data on every redraw, and invalidate forces the chart to
     * repaint with the new data.
     */
    private fun setLineChart(
        left: DoubleArray,
        right: DoubleArray,
        hearingTestResultFilter: HearingTestResultFilter
    ) {
        configureLineChart()

        val dataSets = createDataSets(left, right, hearingTestResultFilter)
        requireView().findViewById<LineChart>(R.id.line_chart).data = LineData(dataSets)
        requireView().findViewById<LineChart>(R.id.line_chart).invalidate()
    }

    /**
     * Always returns two sets, left then right. When an ear is shown, its array must hold at least
     * eight values or indexing throws.
     */
    private fun createDataSets(
        left: DoubleArray,
        right: DoubleArray,
        hearingTestResultFilter: HearingTestResultFilter
    ): List<ILineDataSet> {

        // Left
        val leftEntries = ArrayList<Entry>()
        if (hearingTestResultFilter.showLeft) {
            // The point at x 0, y 0 anchors the curve under the blank first label. Each reading is
            // shifted up by 90, so a reading of -30 plots at 60. Readings below -90 or above 10
            // land outside the 0 to 100 axis range.
            leftEntries.add(Entry(0f, 0f))
            leftEntries.add(Entry(1f, left[0].toFloat() + 90f))
            leftEntries.add(Entry(2f, left[1].toFloat() + 90f))
            leftEntries.add(Entry(3f, left[2].toFloat() + 90f))
            leftEntries.add(Entry(4f, left[3].toFloat() + 90f))
            leftEntries.add(Entry(5f, left[4].toFloat() + 90f))
            leftEntries.add(Entry(6f, left[5].toFloat() + 90f))
            leftEntries.add(Entry(7f, left[6].toFloat() + 90f))
            leftEntries.add(Entry(8f, left[7].toFloat() + 90f))
        }

        // Right
        val rightEntries = ArrayList<Entry>()
        if (hearingTestResultFilter.showRight) {
            // Built the same way as the left curve, with the same anchor point and the same shift
            // of 90.
            rightEntries.add(Entry(0f, 0f))
            rightEntries.add(Entry(1f, right[0].toFloat() + 90f))
            rightEntries.add(Entry(2f, right[1].toFloat() + 90f))
            rightEntries.add(Entry(3f, right[2].toFloat() + 90f))
            rightEntries.add(Entry(4f, right[3].toFloat() + 90f))
            rightEntries.add(Entry(5f, right[4].toFloat() + 90f))
            rightEntries.add(Entry(6f, right[5].toFloat() + 90f))
            rightEntries.add(Entry(7f, right[6].toFloat() + 90f))
            rightEntries.add(Entry(8f, right[7].toFloat() + 90f))
        }


        // Left
        val lineDataSetLeft = LineDataSet(leftEntries, "left")
        // Smoothed cubic curve with no point circles or value labels, so only the line shape is
        // drawn.
        lineDataSetLeft.mode = LineDataSet.Mode.CUBIC_BEZIER
        lineDataSetLeft.lineWidth = 2f
        lineDataSetLeft.setDrawCircles(false)
        lineDataSetLeft.setDrawValues(false)
        lineDataSetLeft.color = ResourcesCompat.getColor(this.resources, R.color.color_chart_line_left, null)

        // Right; with both ears hidden, a line below the axis keeps the chart drawn
        if (leftEntries.isEmpty() && rightEntries.isEmpty()) {
            // y -1 sits just under axisMinimum 0, so this placeholder covers all nine x positions
            // without showing a visible curve; the left set stays empty.
            rightEntries.add(Entry(0f, -1f))
            rightEntries.add(Entry(1f, -1f))
            rightEntries.add(Entry(2f, -1f))
            rightEntries.add(Entry(3f, -1f))
            rightEntries.add(Entry(4f,-1f))
            rightEntries.add(Entry(5f,-1f))
            rightEntries.add(Entry(6f,-1f))
            rightEntries.add(Entry(7f,-1f))
            rightEntries.add(Entry(8f,-1f))
        }
        val lineDataSetRight = LineDataSet(rightEntries, "right")
        lineDataSetRight.mode = LineDataSet.Mode.CUBIC_BEZIER
        lineDataSetRight.lineWidth = 2f
        lineDataSetRight.setDrawCircles(false)
        lineDataSetRight.setDrawValues(false)
        lineDataSetRight.color = ResourcesCompat.getColor(this.resources, R.color.color_chart_line_right, null)

        // Left is added first, so when both ears are shown the right line is drawn over it.
        return arrayListOf(lineDataSetLeft, lineDataSetRight)
    }

    private fun configureLineChart() {
        requireView().findViewById<LineChart>(R.id.line_chart).apply {
            // Chart Style
            setDrawBorders(false)
            // With touch off the chart cannot be zoomed, dragged or highlighted.
            setTouchEnabled(false)
            // Below API 28 hardware rendering ignores the line shadow set below.
            setLayerType(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE,null)
            // The shadow is set on the paint the renderer uses for lines, so both curves get the
            // same offset of 2 pixels in each direction.
            renderer.paintRender.setShadowLayer(2f, 2f, 2f, Color.BLACK)

            // Disable Right
            (axisRight).apply {
                // The right axis stays in the chart but draws nothing, so only the left axis shows
                // values.
                this.setDrawGridLines(false)
                this.setDrawLabels(false)
                this.setDrawAxisLine(false)
            }

            // Y Axis Style
            (axisLeft).apply {
                gridColor = ResourcesCompat.getColor(resources, R.color.color_chart_grid, null)
                textColor = ResourcesCompat.getColor(resources, R.color.secondary_text, null)
                // With a range of 0 to 100 and a granularity of 20, six labels fall at 0, 20, 40,
                // 60, 80 and 100.
                labelCount = 6
                axisMinimum = 0f
                axisMaximum = 100f
                isGranularityEnabled = true
                granularity = 20f
            }

            // X Axis Style
            (xAxis).apply {
                gridColor = ResourcesCompat.getColor(resources, R.color.color_chart_grid, null)
                textColor = ResourcesCompat.getColor(resources, R.color.secondary_text, null)
                position = XAxis.XAxisPosition.BOTTOM
                // The nine labels match x positions 0 to 8; index 0 is blank for the anchor point,
                // x 1 reads 125 and x 8 reads 8k.
                valueFormatter = IndexAxisValueFormatter(listOf("", "125", "250", "0.5k", "1k", "2k", "3k", "4k", "8k"))
            }

            // Disable Desc
            description = Description().apply {
                isEnabled = false
            }

            // Disable Legend
            legend.isEnabled = false
        }
    }
}
