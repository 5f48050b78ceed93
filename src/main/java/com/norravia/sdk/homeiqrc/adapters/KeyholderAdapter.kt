/*
 * Shows a list of Keyholder objects as rows inflated from item_keyholder and reports row taps to
 * an optional listener. The adapter holds the current list, and updateData swaps that list and
 * rebinds every row. Each bind fills the row's text from the keyholder, tints the BLE and sync
 * icons, and attaches a fresh click handler bound to that row's keyholder and position.
 */
package com.norravia.sdk.homeiqrc.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.norravia.sdk.R
import com.norravia.sdk.homeiqrc.classes.Keyholder

/**
 * Adapter for displaying keyholders in a RecyclerView
 */
class KeyholderAdapter(
    private var keyholders: List<Keyholder>,
    private val clickListener: KeyholderClickListener? = null
) : RecyclerView.Adapter<KeyholderAdapter.KeyholderViewHolder>() {

    /**
     * Implemented by the caller; the adapter only invokes it from a row tap, and only when a
     * listener was passed to the constructor.
     */
    interface KeyholderClickListener {
        fun onKeyholderClicked(keyholder: Keyholder, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyholderViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_keyholder, parent, false)
        return KeyholderViewHolder(view)
    }

    override fun onBindViewHolder(holder: KeyholderViewHolder, position: Int) {
        val keyholder = keyholders[position]
        holder.bind(keyholder)

        // The handler is replaced on every bind, so it always carries the keyholder and position
        // of the latest bind. With a null clickListener the tap is ignored.
        holder.itemView.setOnClickListener {
            clickListener?.onKeyholderClicked(keyholder, position)
        }
    }

    override fun getItemCount(): Int = keyholders.size

    /**
     * Update the adapter data
     */
    fun updateData(newKeyholders: List<Keyholder>) {
        // The new list reference is kept as given, not copied.
        keyholders = newKeyholders
        // Rebinds every visible row, so each row's captured position and keyholder match the new
        // list.
        notifyDataSetChanged()
    }

    /**
     * ViewHolder for keyholder item
     */
    class KeyholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder. Every id must exist in item_keyholder, or
         * assigning the missing view to these non-null properties fails when the holder is
         * created.
         */
        private val txtInitial: TextView = itemView.findViewById(R.id.txtInitial)
        private val txtName: TextView = itemView.findViewById(R.id.txtName)
        private val txtAccessPeriod: TextView = itemView.findViewById(R.id.txtAccessPeriod)
        private val avatarBackground: View = itemView.findViewById(R.id.avatarBackground)
        private val imgBleAccess: ImageView = itemView.findViewById(R.id.imgBleAccess)
        private val imgSyncRequired: ImageView = itemView.findViewById(R.id.imgSyncRequired)

        fun bind(keyholder: Keyholder) {
            // Set initial
            txtInitial.text = keyholder.getInitial()

            // Set name
            txtName.text = keyholder.getName()

            // Set access period
            txtAccessPeriod.text = keyholder.getFormattedAccessPeriod()

            // Set BLE access icon color
            val bleColor = if (keyholder.hasBleAccess()) {
                // The colour mapping is reversed between the two icons. A keyholder with BLE
                // access gets the sync-complete colour and one without gets the action-button
                // colour.
                ContextCompat.getColor(itemView.context, R.color.ble_locks_sync_complete)
            } else {
                ContextCompat.getColor(itemView.context, R.color.ble_locks_action_button)
            }
            imgBleAccess.setColorFilter(bleColor)

            // Show sync required indicator
            imgSyncRequired.visibility = View.VISIBLE
            // The sync icon is made visible on every bind, so a recycled row never keeps an old
            // visibility. Sync required gives the action-button colour, otherwise the
            // sync-complete colour.
            val syncColor = if (keyholder.isSyncRequired()) {
                ContextCompat.getColor(itemView.context, R.color.ble_locks_action_button)
            } else {
                ContextCompat.getColor(itemView.context, R.color.ble_locks_sync_complete)
            }
            imgSyncRequired.setColorFilter(syncColor)
        }
    }
}
