/*
 * Shows a row of profile icons, each stored as a number that is turned into a drawable name. One
 * item at a time is highlighted by selectedPosition, which gives it the accent tint, the selected
 * background and a larger size. A click reports the icon number to the callback, moves the
 * selection and rebinds every item.
 */
package com.jalbevex.listeningdevice.ui.adapters

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.utils.getResourceIdByName

class ProfileIconsAdapter(
    private val iconIds: List<Int>,
    private val onItemClick: (res: Int) -> Unit
) : RecyclerView.Adapter<ProfileIconsAdapter.ProfileIconsViewHolder>() {

    /**
     * An index into iconIds, not an icon number. Starting at 0 highlights the first item before
     * any click.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileIconsViewHolder {
        return ProfileIconsViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ProfileIconsViewHolder, position: Int) {
        val icon = iconIds[position]
        // For example, icon 3 resolves the drawable named "ic_svg_profile_icon_3".
        val resId = getResourceIdByName("ic_svg_profile_icon_$icon")
        // The layout's remove button is hidden for every item in this list.
        holder.itemView.findViewById<ImageView>(R.id.iv_remove_profile).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.iv_profile).setImageResource(resId)
        holder.itemView.findViewById<ImageView>(R.id.iv_profile).imageTintList = ColorStateList.valueOf(
            ResourcesCompat.getColor(
                App.context.resources,
                if (selectedPosition == position) R.color.color_accent else R.color.white,
                null
            )
        )
        holder.itemView.findViewById<FrameLayout>(R.id.layout_profile).background =
            ResourcesCompat.getDrawable(
                App.context.resources,
                if (selectedPosition == position) R.drawable.background_profile_selected else R.drawable.background_profile,
                null
            )
        holder.itemView.resources.getDimension(if (selectedPosition == position) R.dimen.profile_icon_selected_size else R.dimen.profile_icon_size)
        // The selected item takes the larger selected-size dimension and all others take the
        // normal size, truncated to whole pixels below.
        val newSize = holder.itemView.resources.getDimension(if (selectedPosition != position) R.dimen.profile_icon_size else R.dimen.profile_icon_selected_size)
        val params = holder.itemView.findViewById<FrameLayout>(R.id.layout_profile).layoutParams as FrameLayout.LayoutParams
        // An 8dp side margin converted to pixels, for example 16px at density 2.0.
        val p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, holder.itemView.resources.displayMetrics).toInt()
        params.setMargins(p, 0, p, 0)
        params.width = newSize.toInt()
        params.height = newSize.toInt()
        holder.itemView.findViewById<FrameLayout>(R.id.layout_profile).layoutParams = params
        holder.itemView.findViewById<FrameLayout>(R.id.layout_profile).setPadding(0, 0, 0, 0)
        // The callback receives the icon number, not the position, and runs before the selection
        // moves. The selection is read from adapterPosition at click time. notifyDataSetChanged
        // rebinds all items, so the previous item loses its highlight.
        holder.itemView.findViewById<FrameLayout>(R.id.layout_profile).setOnClickListener {
            onItemClick.invoke(icon)
            selectedPosition = holder.adapterPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = iconIds.size

    inner class ProfileIconsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
