/*
 * Shows devices in a RecyclerView as a blank header row at position 0 followed by one row per
 * device. updateDevices sorts the incoming list with the nested comparators, stores it and
 * redraws. The view-type, create and bind callbacks then map each adapter position to either the
 * header or a device row, with device positions offset by one. Tapping a row's close button passes
 * that row's device to itemClickListener.
 */
package app.devicemanagement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.devices.BlankDeviceViewHolder
import app.devices.DeviceViewHolder
import com.mellavel.R
import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import java.util.Comparator
import java.util.Date
import kotlin.comparisons.compareValues
import app.viewtypes.ViewType

class DeviceListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When null, close-button taps are ignored.
     */
    var itemClickListener: ((HopperAPIAuthDeviceGetListModel) -> Unit)? = null
    /**
     * Setting this directly does not notify the adapter; updateDevices stores it and redraws.
     */
    var devices: List<HopperAPIAuthDeviceGetListModel> = listOf()

    private fun onDeviceClicked(device: HopperAPIAuthDeviceGetListModel, view: View) {
        itemClickListener?.invoke(device)
    }

    fun updateDevices(devList : List<HopperAPIAuthDeviceGetListModel>) {
        // Sort by revoke date, then by revokedAt with newest expiration first on ties
        devices = devList.sortedWith(RevokedDateComparator()).sortedWith(
            ExpirationTiebreakComparator(
                RevokedAtComparator()
            )
        )
        // Every row is rebound, including the header.
        notifyDataSetChanged()
    }

    // One extra row for the header at position 0
    override fun getItemCount(): Int = devices.size + 1

    override fun getItemViewType(index: Int): Int {
        // Position 0 is always the header, even when the list is empty.
        if (index == 0) return ViewType.HEADER.code()
        return ViewType.MAIN.code()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DeviceViewHolder -> {
                // Subtracting 1 skips the header, so adapter position 1 maps to devices[0].
                val model = devices[position - 1]
                holder.bindDevice(context, position, devices)
                holder.closeButton.setOnClickListener { onDeviceClicked(model, it) }
            }
            is BlankDeviceViewHolder -> return
            else -> (holder as DeviceViewHolder).bindDevice(context, position, devices)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // A header view type gets the title layout and every other type gets a device row. Views
        // are inflated unattached because the RecyclerView attaches them itself.
        ViewType.HEADER.code() -> BlankDeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.device_management_title_single_row,
                parent,
                false
            )
        )
        else -> DeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.device_management_single_row,
                parent,
                false
            )
        )
    }

    internal class RevokedAtComparator : Comparator<HopperAPIAuthDeviceGetListModel> {
        override fun compare(o1: HopperAPIAuthDeviceGetListModel?, o2: HopperAPIAuthDeviceGetListModel?): Int {
            return compareValues(o1?.revokedAt, o2?.revokedAt)
        }
    }

    internal class RevokedDateComparator : Comparator<HopperAPIAuthDeviceGetListModel> {
        override fun compare(o1: HopperAPIAuthDeviceGetListModel?, o2: HopperAPIAuthDeviceGetListModel?): Int {
            // revokedAt is in seconds; missing values count as the epoch
            val date1 = Date((o1?.revokedAt ?: 0).toLong() * 1000)
            val date2 = Date((o2?.revokedAt ?: 0).toLong() * 1000)
            return compareValues(date1, date2)
        }
    }

    internal class ExpirationTiebreakComparator (
        private val comparator: Comparator<HopperAPIAuthDeviceGetListModel>
    ) : Comparator<HopperAPIAuthDeviceGetListModel> {
        override fun compare(o1: HopperAPIAuthDeviceGetListModel?, o2: HopperAPIAuthDeviceGetListModel?): Int {
            val result = comparator.compare(o1, o2)
            return if (result == 0) {
                // The arguments are swapped so a later expiration sorts first. Because
                // compareValues puts null lowest, a null expiration sorts last.
                compareValues(o2?.expiration, o1?.expiration)
            } else {
                result
            }
        }
    }
}
