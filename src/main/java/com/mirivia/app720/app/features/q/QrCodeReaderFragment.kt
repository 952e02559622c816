/*
 * Turns the camera into a QR scanner and sends each scanned code to a screen of the app. One
 * ZXingScannerView is built in onCreateView and limited to QR codes. Its camera runs only between
 * onResume and onPause. Each decoded result reaches handleResult, which parses "<type>/<id>",
 * hands the id to OnClickManager and then resumes the preview for the next scan.
 */
package com.mirivia.app720.app.features.q

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.theswanhotelcollection.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.afollestad.materialdialogs.MaterialDialog
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QrCodeReaderFragment : Fragment(), ZXingScannerView.ResultHandler {

    companion object {
        private const val TAG = "QRCodeReaderFragment"

        private const val SHEET_TYPE: String = "sheet"
        private const val GALLERY_TYPE: String = "gallery"
        private const val CATEGORY_TYPE: String = "category"

        fun getTag(): String = TAG
    }


    private var scanner: ZXingScannerView? = null
    /**
     * Set in onCreate, before onStart and handleResult read it; the cast fails if the host is not
     * an AppActivity.
     */
    private lateinit var activity: AppActivity


    private fun showInvalidQrDialog() {
        val builder = MaterialDialog.Builder(activity)

        with(builder) {

            title("QRCode invalide")
            content("Ce QRCode n'est pas compatible avec cette application")
            cancelable(true)
            positiveText(getString(android.R.string.ok))

            show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The handler is set again on every resume before the camera starts.
        scanner?.setResultHandler(this)
        scanner?.startCamera()
    }

    override fun onPause() {

        super.onPause()
        scanner?.stopCamera()
    }

    override fun onStart() {
        super.onStart()
        //set title
        val title = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
        title.text = activity.getString(R.string.title_qrcode)
    }

    override fun handleResult(rawResult: Result?) {


        if (rawResult != null && rawResult.text != null) {
            val qrCodeContent = rawResult.text

            if (qrCodeContent.isNotEmpty()) {

                // expected content: "<type>/<id>"
                val contentList = qrCodeContent.split("/")

                // Only exactly two parts are accepted. "sheet/42" opens sheet "42". "a/b/c" splits
                // into three parts and shows the invalid dialog. "sheet/" still counts as two
                // parts and passes an empty id.
                if (contentList.size == 2) {

                    val type = contentList[0]
                    val id = contentList[1]

                    // Sheet and gallery codes take the same path. A two-part code with any other
                    // type, such as "video/5", does nothing and shows no dialog.
                    if (type == SHEET_TYPE || type == GALLERY_TYPE) {

                        OnClickManager.openSheet(activity, id, null)

                    } else if (type == CATEGORY_TYPE) {
                        OnClickManager.openCategoryById(activity, id)

                    }
                } else {

                    showInvalidQrDialog()
                }

            }
        }

        // Runs for every result, valid or not, so scanning goes on after each code.
        scanner?.resumeCameraPreview(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val qrView = ZXingScannerView(getActivity())

        qrView.setResultHandler(this)

        // Limiting formats to QR keeps other barcode kinds from reaching handleResult.
        qrView.setFormats(listOf(BarcodeFormat.QR_CODE))
        scanner = qrView

        return scanner!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
