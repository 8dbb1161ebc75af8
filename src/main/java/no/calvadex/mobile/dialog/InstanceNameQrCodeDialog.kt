package no.calvadex.mobile.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import no.akt.aktbillett.R

/**
 * Shows the app instance's name as text and as a QR code, so another phone can read it when the
 * tickets are moved. Closing it reports [Activity.RESULT_OK] to the target fragment.
 */
class InstanceNameQrCodeDialog : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(instanceName: String?): InstanceNameQrCodeDialog {
            val dialog = InstanceNameQrCodeDialog()
            dialog.arguments = Bundle().apply { putString("instanceName", instanceName) }
            return dialog
        }

        @JvmStatic
        fun find(fragmentManager: FragmentManager?): InstanceNameQrCodeDialog? =
            fragmentManager?.findFragmentByTag(nameOf(InstanceNameQrCodeDialog::class.java)) as? InstanceNameQrCodeDialog

        /**
         * The QR code of text as a black on white bitmap of size x size pixels.
         */
        @JvmStatic
        fun encode(text: String, size: Int): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { i ->
                if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }
    }

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val instanceName = arguments?.getString("instanceName").orEmpty()
        val view = inflateLayout(activity, R.layout.dialog_instance_name_qr_code)
        view.findViewById<TextView>(R.id.instance_name_txt).text = instanceName
        if (instanceName.isNotEmpty()) {
            val size = (resources.displayMetrics.widthPixels * 0.6).toInt().coerceAtLeast(100)
            view.findViewById<ImageView>(R.id.qr_code).setImageBitmap(encode(instanceName, size))
        }
        return AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton(R.string.close) { _, _ ->
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent())
            }
            .create()
    }
}
