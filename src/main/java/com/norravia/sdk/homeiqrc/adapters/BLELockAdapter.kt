/*
 * Shows a list of BLE lock cards in a RecyclerView and can narrow it to favorites only. The
 * adapter keeps the full locks list and a showFavoritesOnly flag, and derives the visible rows
 * from them on every count and bind. The update methods look a lock up by ID in the full list,
 * change its fields in place and then refresh the matching visible row or the whole list. Each
 * LockViewHolder turns one BLELockData into name, favorite heart, lock state, battery and
 * loading-arc views, and it forwards clicks to the listener.
 */
package com.norravia.sdk.homeiqrc.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norravia.sdk.R
import com.norravia.sdk.homeiqrc.classes.BLELockData

/**
 * RecyclerView Adapter for displaying BLE locks
 * This adapter handles displaying locks, favorite toggling and filtering favorites
 */
class BLELockAdapter(
    private var locks: MutableList<BLELockData>,
    private val listener: BLELockClickListener,
) : RecyclerView.Adapter<BLELockAdapter.LockViewHolder>() {

    /**
     * When true, only locks whose isFavorite is set are counted and bound, so adapter positions
     * stop matching indexes in locks.
     */
    private var showFavoritesOnly: Boolean = false

    /**
     * The position passed to both callbacks is the holder's adapter position in the shown list,
     * which may be filtered. It is not an index into the full locks list.
     */
    interface BLELockClickListener {
        fun onLockClicked(lock: BLELockData, position: Int)

        fun onFavoriteClicked(lock: BLELockData, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ble_lock_card, parent, false)
        return LockViewHolder(view)
    }

    override fun onBindViewHolder(holder: LockViewHolder, position: Int) {
        // The filter runs again on every bind and every item count, so it always reflects the
        // current isFavorite values. The bounds check skips binding if the filtered list has
        // shrunk below the requested position.
        val filteredLocks = getFilteredLocks()
        if (position < filteredLocks.size) {
            val lock = filteredLocks[position]
            holder.bind(lock)
        }
    }

    override fun getItemCount(): Int {
        return getFilteredLocks().size
    }

    private fun getFilteredLocks(): List<BLELockData> {
        return if (showFavoritesOnly) {
            locks.filter { it.isFavorite }
        } else {
            locks
        }
    }

    /**
     * Set filter for favorites only
     */
    fun setShowFavoritesOnly(favoritesOnly: Boolean) {
        showFavoritesOnly = favoritesOnly
        notifyDataSetChanged()
    }

    /**
     * Update the list of locks
     */
    fun updateLocks(newLocks: MutableList<BLELockData>) {
        // The adapter keeps this list itself, not a copy. The update methods below change the
        // BLELockData objects in it, and the caller sees those changes.
        this.locks = newLocks
        notifyDataSetChanged()
    }

    /**
     * Update lock state
     */
    fun updateLockState(deviceId: String, lockState: String, isLoading: Boolean) {
        // Only the first lock with a matching deviceId is updated. An unknown ID changes nothing
        // and sends no notification.
        val index = locks.indexOfFirst { it.deviceId == deviceId }
        if (index >= 0) {
            locks[index].lockState = lockState
            locks[index].isLoading = isLoading
            notifyLockChanged(index)
        }
    }

    /**
     * Set loading state for a lock
     */
    fun setLockLoading(deviceId: String, isLoading: Boolean) {
        val index = locks.indexOfFirst { it.deviceId == deviceId }
        if (index >= 0) {
            locks[index].isLoading = isLoading
            notifyLockChanged(index)
        }
    }

    /**
     * Toggle favorite status
     */
    fun toggleFavorite(deviceId: String) {
        val index = locks.indexOfFirst { it.deviceId == deviceId }
        if (index >= 0) {
            locks[index].isFavorite = !locks[index].isFavorite
            // In favorites-only mode the lock joins or leaves the shown list.
            if (showFavoritesOnly) notifyDataSetChanged() else notifyItemChanged(index)
        }
    }

    /**
     * Update battery data for a lock
     */
    fun updateBatteryData(hubLessLockId: String, batteryPercentage: Float?) {
        // The ID here is matched without regard to case, unlike the bulk update below.
        val index = locks.indexOfFirst { it.hubLessLockId.equals(hubLessLockId, ignoreCase = true) }
        if (index >= 0) {
            locks[index].batteryPercentage = batteryPercentage
            locks[index].isBatteryLoaded = true
            notifyLockChanged(index)
        }
    }

    /**
     * Notifies the row that shows locks[index], whose position differs in favorites-only mode.
     */
    private fun notifyLockChanged(index: Int) {
        // indexOf finds the first element equal to the changed lock. A lock hidden by the filter
        // gives -1, and then no row is notified.
        val position = getFilteredLocks().indexOf(locks[index])
        if (position >= 0) notifyItemChanged(position)
    }

    /**
     * Update battery data for multiple locks (bulk update)
     */
    fun updateAllBatteryData(batteryMap: Map<String, Float?>) {
        var hasUpdates = false
        locks.forEach { lock ->
            val hubLessId = lock.hubLessLockId.uppercase()
            if (batteryMap.containsKey(hubLessId)) {
                // A key whose value is null still counts as loaded. The battery views then stay
                // hidden, because a percentage is required.
                lock.batteryPercentage = batteryMap[hubLessId]
                lock.isBatteryLoaded = true
                hasUpdates = true
            }
        }
        if (hasUpdates) {
            // A single full refresh is sent after all matches are applied, and it is skipped when
            // no key matched.
            notifyDataSetChanged()
        }
    }

    /**
     * ViewHolder for lock items
     */
    inner class LockViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val lockImageContainer: View = itemView.findViewById(R.id.lockImageContainer)
        private val imgLockState: ImageView = itemView.findViewById(R.id.imgLockState)
        private val imgLockBackground: ImageView = itemView.findViewById(R.id.imgLockBackground)
        private val imgLoadingArc: ImageView = itemView.findViewById(R.id.imgLoadingArc)
        private val txtLockState: TextView = itemView.findViewById(R.id.txtLockState)
        private val txtLockName: TextView = itemView.findViewById(R.id.txtLockName)
        private val btnFavorite: ImageButton = itemView.findViewById(R.id.btnFavorite)
        private val imgBluetooth: ImageView = itemView.findViewById(R.id.imgBluetooth)

        // Battery UI
        private val layoutBattery: LinearLayout = itemView.findViewById(R.id.layoutBattery)
        private val imgBattery: ImageView = itemView.findViewById(R.id.imgBattery)
        private val txtBatteryLevel: TextView = itemView.findViewById(R.id.txtBatteryLevel)
        /**
         * The animation is loaded once per holder and reused each time this holder shows a loading
         * lock.
         */
        private val rotateAnimation: Animation =
            AnimationUtils.loadAnimation(itemView.context, R.anim.rotate_loading)

        fun bind(lock: BLELockData) {
            txtLockName.text = lock.deviceName

            // Update favorite button
            btnFavorite.setImageResource(
                if (lock.isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline,
            )

            updateLockStateUI(lock)
            updateBatteryUI(lock)

            // Show/hide loading arc
            if (lock.isLoading || lock.isSyncing) {
                imgLoadingArc.visibility = View.VISIBLE
                imgLoadingArc.startAnimation(rotateAnimation)
            } else {
                imgLoadingArc.clearAnimation()
                imgLoadingArc.visibility = View.GONE
            }

            // Set click listeners
            btnFavorite.setOnClickListener {
                listener.onFavoriteClicked(lock, adapterPosition)
            }

            lockImageContainer.setOnClickListener {
                // Taps on the lock image are ignored while this lock's isLoading was set at bind
                // time. isSyncing alone does not block them.
                if (!lock.isLoading) {
                    listener.onLockClicked(lock, adapterPosition)
                }
            }
        }

        private fun updateBatteryUI(lock: BLELockData) {
            val context = itemView.context

            // INVISIBLE keeps the battery area's space, so cards line up whether or not data has
            // arrived.
            if (lock.isBatteryLoaded && lock.batteryPercentage != null) {
                layoutBattery.visibility = View.VISIBLE
                val percentage = lock.batteryPercentage!!
                // No decimals are shown, so 49.6 is displayed as "50%" but still gets the low
                // color, because the color test uses the raw value.
                txtBatteryLevel.text = String.format("%.0f%%", percentage)

                // Color code: >50% good, <=50% low
                val color = if (percentage > 50) {
                    ContextCompat.getColor(context, R.color.battery_good)
                } else {
                    ContextCompat.getColor(context, R.color.battery_low)
                }

                imgBattery.setColorFilter(color)
                txtBatteryLevel.setTextColor(color)
            } else {
                layoutBattery.visibility = View.INVISIBLE
            }
        }

        private fun updateLockStateUI(lock: BLELockData) {
            val context = itemView.context
            imgLockBackground.alpha = 1f

            // The branches are checked in order: isLocked wins over isUnlocked, then isNotFound,
            // and any other case shows the unknown state. In every branch isSyncing changes only
            // the text, not the icon or background.
            when {
                lock.isLocked -> {
                    imgLockState.setImageResource(R.drawable.lock_24)
                    imgLockBackground.setImageResource(R.drawable.bg_lock_state_locked)
                    txtLockState.text = if (lock.isSyncing) {
                        context.getString(R.string.syncing)
                    } else {
                        context.getString(R.string.locked)
                    }
                }

                lock.isUnlocked -> {
                    imgLockState.setImageResource(R.drawable.lock_open_right_24)
                    imgLockBackground.setImageResource(R.drawable.bg_lock_state_unlocked)
                    txtLockState.text = if (lock.isSyncing) {
                        context.getString(R.string.syncing)
                    } else {
                        context.getString(R.string.unlocked)
                    }
                }

                lock.isNotFound -> {
                    imgLockState.setImageResource(R.drawable.lock_24)
                    imgLockBackground.setImageResource(R.drawable.bg_lock_state_unknown)
                    txtLockState.text = when {
                        lock.isSyncing -> context.getString(R.string.syncing)
                        // A lock that is not found but is loading shows the connecting text, so a
                        // connection attempt can be seen before any state is known.
                        lock.isLoading -> context.getString(R.string.connecting)
                        else -> context.getString(R.string.not_found)
                    }
                }

                else -> {
                    imgLockState.setImageResource(R.drawable.lock_24)
                    imgLockBackground.setImageResource(R.drawable.bg_lock_state_unknown)
                    txtLockState.text = when {
                        lock.isSyncing -> context.getString(R.string.syncing)
                        lock.isLoading -> context.getString(R.string.connecting)
                        else -> context.getString(R.string.unknown)
                    }
                }
            }
        }
    }
}
