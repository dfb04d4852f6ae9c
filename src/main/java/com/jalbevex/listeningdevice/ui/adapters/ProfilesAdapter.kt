/*
 * Shows a horizontal row of profile circles. Position 0 is always a "create" button with a plus
 * icon, an accent background and the normal icon size. Every later position shows its profile's
 * icon and name. The row at snapPosition is drawn larger, with the selected background and white
 * text. Assigning profiles, showReviewIcon or snapPosition rebinds every row. A click reports the
 * bound profile, whether it is the snapped row, and its position.
 */
package com.jalbevex.listeningdevice.ui.adapters

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.utils.getResourceIdByName

/**
 * The callback receives the profile, true when the clicked row equals snapPosition at click time,
 * and the adapter position.
 */
class ProfilesAdapter (
    private val onItemClick: (Profile, Boolean, Int) -> Unit
) : RecyclerView.Adapter<ProfilesAdapter.ProfilesViewHolder>() {

    /**
     * There is no diffing, so each assignment redraws all rows, including the create slot.
     */
    var profiles: List<Profile> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Only the create slot at position 0 reads this flag.
     */
    var showReviewIcon = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * With the default of 0, no profile row looks selected, because position 0 ignores
     * snapPosition.
     */
    var snapPosition = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfilesViewHolder =
        ProfilesViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_profile, parent, false)
        )

    override fun getItemCount() = profiles.size

    /**
     * Views are recycled, so each branch sets every property the other branch changes (review
     * badge, text colour, tint, background, size). Otherwise a row would keep values left by its
     * previous binding.
     */
    override fun onBindViewHolder(holder: ProfilesViewHolder, position: Int) {
        val currentItem = profiles[position]

        holder.itemView.run {
            // The remove icon is hidden on every row in this adapter.
            findViewById<ImageView>(R.id.iv_remove_profile).visibility = View.GONE
            // Position 0 is rendered as the create button whatever profile the list holds there.
            // That profile is still the one passed to onItemClick.
            if (position == 0){
                val width = resources.getDimension(R.dimen.profile_icon_size)
                val height = resources.getDimension(R.dimen.profile_icon_size)
                (findViewById<FrameLayout>(R.id.layout_profile).layoutParams as FrameLayout.LayoutParams).run {
                    // This converts 8dp to pixels. At density 2.0 it gives 16px side margins.
                    val pdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
                    setMargins(pdp,0,pdp,0)
                    this.width = width.toInt()
                    this.height = height.toInt()
                    // Assigning the params back requests a new layout, so the new size takes
                    // effect.
                    findViewById<FrameLayout>(R.id.layout_profile).layoutParams = this
                    findViewById<FrameLayout>(R.id.layout_profile).setPadding(0,0,0,0)
                }
                findViewById<FrameLayout>(R.id.layout_profile).background = ResourcesCompat.getDrawable(App.context.resources, R.drawable.backtound_round_color_accent,null)
                findViewById<ImageView>(R.id.iv_profile).setImageResource(R.drawable.ic_svg_plus)
                findViewById<ImageView>(R.id.iv_profile).imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(App.context.resources,R.color.color_primary,null))


                findViewById<TextView>(R.id.tv_profile_name).text = resources.getString(R.string.create)
                findViewById<TextView>(R.id.tv_profile_name).setTextColor(ResourcesCompat.getColor(App.context.resources, R.color.white,null))
                // The review badge can only appear on the create slot.
                findViewById<View>(R.id.layout_review).visibility = if (showReviewIcon)  View.VISIBLE else View.GONE
            }else{
                findViewById<View>(R.id.layout_review).visibility = View.GONE

                val icon = currentItem.imageNumber
                // The drawable is found by a name built from imageNumber. For example, imageNumber
                // 3 looks up "ic_svg_profile_icon_3".
                val drawableResId = getResourceIdByName("ic_svg_profile_icon_$icon")
                findViewById<TextView>(R.id.tv_profile_name).text = currentItem.name
                findViewById<TextView>(R.id.tv_profile_name).setTextColor(ResourcesCompat.getColor(App.context.resources, if (snapPosition == position)  R.color.white else R.color.secondary_text,null))
                findViewById<ImageView>(R.id.iv_profile).setImageResource(drawableResId)
                findViewById<ImageView>(R.id.iv_profile).imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(App.context.resources,
                    R.color.white,null))
                findViewById<FrameLayout>(R.id.layout_profile).background = ResourcesCompat.getDrawable(App.context.resources, if (snapPosition == position) R.drawable.background_profile_selected else R.drawable.background_profile,null)
                // The snapped row uses the selected size and all other rows use the normal size,
                // so the highlight also changes the footprint.
                val size = resources.getDimension(if (snapPosition == position )R.dimen.profile_icon_selected_size else R.dimen.profile_icon_size)

                (findViewById<FrameLayout>(R.id.layout_profile).layoutParams as FrameLayout.LayoutParams).run {
                    val pdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
                    setMargins(pdp,0,pdp,0)
                    this.width = size.toInt()
                    this.height = size.toInt()
                    findViewById<FrameLayout>(R.id.layout_profile).layoutParams = this
                    findViewById<FrameLayout>(R.id.layout_profile).setPadding(0,0,0,0)
                }
            }

            // The listener is replaced on every bind and captures this bind's item and position.
            // snapPosition is read only when the click happens.
            findViewById<FrameLayout>(R.id.layout_profile).setOnClickListener {
                onItemClick(currentItem, snapPosition == position, position)
            }
        }
    }


    /**
     * The holder keeps no view references, so each bind looks the views up again with
     * findViewById.
     */
    inner class ProfilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
