/*
 * Shows every profile as a circle with its icon and name, with no create slot. The row at
 * snapPosition gets an accent tint, the selected background and the larger size. That row also
 * shows a remove icon unless its name is one of three fixed values. Assigning profiles or
 * snapPosition rebinds all rows. Taps on the circle and on the remove icon go to two separate
 * callbacks.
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

class ProfilesAdapterWithRemove (
    private val onItemClick: (Profile, Boolean, Int) -> Unit,
    private val onRemoveClick: (Profile) -> Unit
) : RecyclerView.Adapter<ProfilesAdapterWithRemove.ProfilesViewHolder>() {

    var profiles: List<Profile> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var snapPosition = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * This is set once at construction from snapPosition's initial value of 0. Later snapPosition
     * assignments do not change it.
     */
    private var selectedPosition = snapPosition


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfilesViewHolder =
        ProfilesViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_profile, parent, false)
        )

    override fun getItemCount() = profiles.size

    override fun onBindViewHolder(holder: ProfilesViewHolder, position: Int) {
        val currentItem = profiles[position]

        val icon = currentItem.imageNumber
        // The resource name is built from imageNumber, e.g. 5 gives "ic_svg_profile_icon_5".
        val drawableResId = getResourceIdByName("ic_svg_profile_icon_$icon")

        holder.itemView.run {
            // Built-in age profiles cannot be removed
            findViewById<ImageView>(R.id.iv_remove_profile).visibility = if (snapPosition == position  && currentItem.name != "35-"  && currentItem.name != "35-55" && currentItem.name != "55+") View.VISIBLE else View.GONE
            // Name, icon, tint, background and size are all set on every bind, so recycled rows
            // never keep a previous highlight.
            findViewById<TextView>(R.id.tv_profile_name).text = currentItem.name
            findViewById<ImageView>(R.id.iv_profile).setImageResource(drawableResId)
            // The snapped icon is tinted accent and all others white.
            findViewById<ImageView>(R.id.iv_profile).imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(App.context.resources, if (snapPosition == position) R.color.color_accent else R.color.white,null))
            findViewById<FrameLayout>(R.id.layout_profile).background = ResourcesCompat.getDrawable(App.context.resources, if (snapPosition == position) R.drawable.background_profile_selected else R.drawable.background_profile,null)
            val width = resources.getDimension(if (snapPosition == position )R.dimen.profile_icon_selected_size else R.dimen.profile_icon_size)

            // Width and height come from the same dimension, so the circle stays square in both
            // states.
            val height = resources.getDimension(if (snapPosition == position) R.dimen.profile_icon_selected_size else R.dimen.profile_icon_size)
            (findViewById<FrameLayout>(R.id.layout_profile).layoutParams as FrameLayout.LayoutParams).run {
                val pdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
                setMargins(pdp,0,pdp,0)
                this.width = width.toInt()
                this.height = height.toInt()
                findViewById<FrameLayout>(R.id.layout_profile).layoutParams = this
                findViewById<FrameLayout>(R.id.layout_profile).setPadding(0,0,0,0)
            }

            // The row is reported as snapped by comparing the captured bind position with
            // snapPosition at click time.
            findViewById<FrameLayout>(R.id.layout_profile).setOnClickListener {
                onItemClick(currentItem, snapPosition == position, position)
                // adapterPosition is read when the click happens. It can be NO_POSITION (-1) while
                // a layout is pending.
                selectedPosition = holder.adapterPosition
            }
            // This tap is only possible on the snapped, non-built-in row, since the icon is hidden
            // elsewhere. It passes the profile, not its position, so the caller must assign a new
            // profiles list to update the row.
            findViewById<ImageView>(R.id.iv_remove_profile).setOnClickListener {
                onRemoveClick(currentItem)
            }
        }
    }


    inner class ProfilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
