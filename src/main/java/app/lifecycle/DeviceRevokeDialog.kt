/*
 * Shows one device in a bottom sheet and hands the user's choice back through
 * DeviceRevokeListener. onCreateView inflates the layout and bindViews fills the view fields.
 * onViewCreated then wires both buttons and draws the device with updateDeviceInfo, and onResume
 * stretches the window to full size. The device and listener are plain constructor fields, so they
 * last only as long as this instance, and the view fields exist only after onCreateView.
 */
package app.lifecycle

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel

/**
 * Bottom sheet showing one device with revoke and cancel buttons. Revoke reports through onRevoke
 * and cancel through onCancel; neither button dismisses the sheet, so the listener has to. A sheet
 * the system recreates has neither device nor listener, so it closes itself.
 */
class DeviceRevokeDialog(
    private var listener: DeviceRevokeListener? = null, var device: HopperAPIAuthDeviceGetListModel? = null
) : BottomSheetDialogFragment() {
    /**
     * Set in onCreateView; bindViews and every view field depend on it, so reading any of them
     * earlier throws.
     */
    lateinit var rootView: View

    lateinit var deviceImg: ImageView
    lateinit var deviceName: TextView

    lateinit var revokeButton: MaterialButton
    lateinit var cancelButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
        // Dismissing with state loss allowed avoids the exception a normal dismiss raises once the
        // host has saved its state.
        if (device == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_device_management_revoke_dialog, container, false
        )

        bindViews()

        // The transparent window background lets the layout's own shape show through; the cast
        // below throws if there is no dialog.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(true)

        (dialog as BottomSheetDialog).behavior.isDraggable = true

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume; the !! calls throw if the fragment has no dialog or window.
        val window = dialog!!.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        revokeButton.setOnClickListener {
            onRevokeClicked(this, it)
        }
        cancelButton.setOnClickListener {
            onCancelClicked(this, it)
        }

        updateDeviceInfo()
    }

    /**
     * Returns this so a caller can chain it after the constructor; it replaces any earlier
     * listener.
     */
    fun setListener(listener: DeviceRevokeListener): DeviceRevokeDialog {
        this.listener = listener
        return this
    }

    /**
     * Only forwards the tap, so the sheet stays open until the listener dismisses it; with no
     * listener the tap does nothing.
     */
    private fun onRevokeClicked(dialog: DeviceRevokeDialog, view: View) {
        dialog.listener?.onRevoke()
    }

    private fun onCancelClicked(dialog: DeviceRevokeDialog, view: View) {
        dialog.listener?.onCancel()
    }

    /**
     * Needs bindViews to have run and an attached context, or requireContext throws. A deviceId of
     * "ab-12" gets the monitor icon and "ab12" the phone icon. A revokedAt of 0 tints it teal,
     * while any other value, or a null device or revokedAt, gives the inactive tint.
     */
    fun updateDeviceInfo() {

        // check whether it's a device or computer
        if (device?.deviceId?.contains("-") == true)  {
            deviceImg.setImageResource(R.drawable.ic_monitor_icon)
        } else {
            deviceImg.setImageResource(R.drawable.ic_mobile_phone_icon)
        }

        if (device?.revokedAt?.toInt() == 0) {
            // active
            deviceImg.setColorFilter(ContextCompat.getColor(context ?: requireContext(), R.color.authentication_teal_color))
        } else {
            deviceImg.setColorFilter(ContextCompat.getColor(context ?: requireContext(), R.color.select_hopper_inactive_color))
        }

        // A missing name clears the text instead of leaving whatever the layout showed.
        deviceName.text = device?.name ?: ""
    }

    fun bindViews() {
        deviceImg = rootView.findViewById(R.id.deviceManagementRevokeDeviceImg)
        deviceName = rootView.findViewById(R.id.deviceManagementRevokeDeviceNameText)

        revokeButton = rootView.findViewById(R.id.deviceManagementRevokeButton)
        cancelButton = rootView.findViewById(R.id.deviceManagementRevokeCancelButton)
    }

}
