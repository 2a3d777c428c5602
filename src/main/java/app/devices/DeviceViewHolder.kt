/*
 * Fills one device-list row from a HopperAPIAuthDeviceGetListModel. It picks the icon from the
 * platform text and sets the tint, the revoked label and the close button state from revokedAt. It
 * then shows the name, location, creation time and a relative expiration. bindDevice reads
 * deviceList[position - 1], so row positions are shifted by one from list indices. closeButton is
 * the only public view, and its enabled state and visibility are set here on every bind.
 */
package app.devices

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.format.RelativeTime
import com.mellavel.R
import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import java.text.SimpleDateFormat
import java.util.Date

class DeviceViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    private val deviceIcon: ImageView = view.findViewById(R.id.deviceManagementCellDeviceIcon)
    private val deviceNameText: TextView = view.findViewById(R.id.deviceManagementCellDeviceNameText)
    private val dateText: TextView = view.findViewById(R.id.deviceManagementCellDateText)
    private val locationText: TextView = view.findViewById(R.id.deviceManagementCellLocationText)
    private val expirationText: TextView = view.findViewById(R.id.deviceManagementCellExpirationText)
    private val revokedText: TextView = view.findViewById(R.id.deviceManagementCellRevokedText)
    val closeButton: CardView = view.findViewById(R.id.deviceManagementCloseButton)

    fun bindDevice(context: Context, position: Int, deviceList: List<HopperAPIAuthDeviceGetListModel>) {

        // Position 1 maps to deviceList[0]; position 0, or a position above the list size, throws
        // IndexOutOfBoundsException.
        val device: HopperAPIAuthDeviceGetListModel = deviceList[position - 1]

        // lowercase makes the match case-insensitive; a null platform fails both checks and gets
        // the monitor icon.
        if (device.platform?.lowercase()?.contains("android") == true) {
            // Set Android icon
            deviceIcon.setImageResource(R.drawable.ic_mobile_phone_icon)
        } else if (device.platform?.lowercase()?.contains("ios") == true) {
            // Set IOS icon
            deviceIcon.setImageResource(R.drawable.ic_mobile_phone_icon)
        } else {
            // Set desktop icon
            deviceIcon.setImageResource(R.drawable.ic_monitor_icon)
        }

        // Set Colors
        if (device.revokedAt?.toInt() == 0) {
            // Device revoked is 0, set colors to active
            deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.authentication_teal_color))
            // Reached only when revokedAt converts to exactly 0; a null revokedAt makes the
            // comparison false, so that row shows as revoked.
            revokedText.visibility = View.INVISIBLE
            closeButton.isEnabled = true
            closeButton.visibility = View.VISIBLE
        } else {
            // Device revoked, set colors to inactive
            deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.select_hopper_inactive_color))
            // INVISIBLE hides the button but keeps its layout space, and disabling it blocks taps
            // as well.
            revokedText.visibility = View.VISIBLE
            closeButton.isEnabled = false
            closeButton.visibility = View.INVISIBLE
        }

        // Set device name text
        val deviceName = device.name ?: ""
        // A null name shows as empty, while a null location below shows "-".
        deviceNameText.text = deviceName

        // Initialize date format
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        // Set Created at date
        val createdAt = device.createdAt?: 0.0
        // Timestamps are in seconds and Date expects milliseconds, so 2.7 truncates to 2 and
        // becomes 2000 ms; a missing value gives 0, the epoch.
        val createdDate = Date(createdAt.toLong() * 1000)

        // Set location
        val locationName = device.location?: "-"
        locationText.text = locationName

        // Set expiration date
        val expiration = device.expiration?: 0.0
        // Uses the same seconds-to-milliseconds conversion, and a missing expiration also yields 0
        // before being passed to RelativeTime.formatDuration.
        var expirationDate = Date(expiration.toLong() * 1000)

        // Set date text
        dateText.text = f.format(createdDate)

        // Get relative duration formatted
        expirationText.text =
            "Expires in " + RelativeTime.formatDuration(expirationDate)

    }
}
