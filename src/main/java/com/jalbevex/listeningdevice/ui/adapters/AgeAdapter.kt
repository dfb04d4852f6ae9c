/*
 * A fixed list of three age-range labels for a RecyclerView, with no backing data;
 * onBindViewHolder picks each label from its position alone.
 */
package com.jalbevex.listeningdevice.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalbevex.listeningdevice.R

class AgeAdapter : RecyclerView.Adapter<AgeAdapter.AgeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgeViewHolder {
        return AgeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_age, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AgeViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_age).text =
            when (position) {
                0 -> "<35"
                1 -> "35-55"
                2 -> "55+"
                else -> ""
            }

    }

    /**
     * Must stay equal to the number of labelled positions above.
     */
    override fun getItemCount() = 3

    inner class AgeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
