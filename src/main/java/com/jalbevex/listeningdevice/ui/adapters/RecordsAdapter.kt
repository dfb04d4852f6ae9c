/*
 * Lists microphone recordings, showing each one's file name, its date as day/month/year, and its
 * length converted from milliseconds to whole seconds. Tapping a row hands that MicRecord to the
 * click callback. Assigning records redraws the whole list.
 */
package com.jalbevex.listeningdevice.ui.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.utils.getStringFromTime
import java.text.SimpleDateFormat
import java.util.Locale

class RecordsAdapter (
    private val onItemClick: (MicRecord) -> Unit
) : RecyclerView.Adapter<RecordsAdapter.RecordsViewHolder>() {

    companion object {
        private const val TAG = "RecordsAdapter"
    }

    /**
     * Every assignment rebinds all rows through notifyDataSetChanged.
     */
    var records: List<MicRecord> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordsViewHolder =
        RecordsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_record, parent, false)
        )

    override fun getItemCount() = records.size

    override fun onBindViewHolder(holder: RecordsViewHolder, position: Int) {
        val currentItem = records[position]

        holder.itemView.run {
            findViewById<TextView>(R.id.tv_record_name).text = currentItem.fileName
            findViewById<TextView>(R.id.tv_record_date).text = getStringDateFromLong(currentItem.date)
            // Length is in milliseconds and integer division drops the remainder: 65999 becomes 65
            // seconds before formatting.
            findViewById<TextView>(R.id.tv_record_length).text = getStringFromTime((currentItem.length/1000).toInt())

            // The whole row container is the tap target, and its listener is replaced on each
            // bind.
            findViewById<ConstraintLayout>(R.id.layout_item_record).setOnClickListener {
                onItemClick(currentItem)
            }
        }
    }


    inner class RecordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Long millis to date string
    @SuppressLint("SimpleDateFormat")
    private fun getStringDateFromLong(mls: Long): String {
        /**
         * A new formatter is built per call. format accepts the Long as epoch milliseconds and
         * uses the default time zone, so the same record can show a different day on devices in
         * other zones.
         */
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(mls)
    }
}
