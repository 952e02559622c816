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
import d.a.a.f
import h.a.a.b.a

class QrCodeReaderFragment : Fragment(), a.b {

    companion object {
        private const val TAG = "QRCodeReaderFragment"

        private const val SHEET_TYPE: String = "sheet"
        private const val GALLERY_TYPE: String = "gallery"
        private const val CATEGORY_TYPE: String = "category"

        fun getTag(): String = TAG
    }


    private var scanner: a? = null
    private lateinit var activity: AppActivity


    private fun showInvalidQrDialog() {
        val builder = f.e(activity)

        with(builder) {

            D("QRCode invalide")
            f("Ce QRCode n'est pas compatible avec cette application")
            b(true)
            y(X(android.R.string.ok))

            B()
        }
    }

    override fun K0() {

        super.K0()
        scanner?.h()
    }

    override fun R0() {
        super.R0()
        //set title
        val title = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
        title.text = activity.getString(R.string.title_qrcode)
    }

    override fun g(rawResult: Result?) {


        // Null results and null text skip navigation and the invalid dialog alike, but the scanner
        // call at the end still runs.
        if (rawResult != null && rawResult.text != null) {
            val qrCodeContent = rawResult.text

            // An empty code does nothing: no navigation and no invalid dialog.
            if (qrCodeContent.isNotEmpty()) {

                // expected content: "<type>/<id>"
                val contentList = qrCodeContent.split("/")

                // The code must split into exactly two parts. For example, "sheet/42" gives type
                // "sheet" and id "42", while "sheet/4/2" gives three parts and shows the invalid
                // dialog. A two-part code with an unlisted type is ignored silently.
                if (contentList.size == 2) {

                    val type = contentList[0]
                    val id = contentList[1]

                    // Gallery codes open through the same sheet path as sheet codes.
                    if (type == SHEET_TYPE || type == GALLERY_TYPE) {

                        OnClickManager.openSheetById(activity, id, null)

                    } else if (type == CATEGORY_TYPE) {
                        OnClickManager.openCategoryById(activity, id)

                    }
                } else {

                    showInvalidQrDialog()
                }

            }
        }

        // This runs after every result, whether it was valid, invalid or null.
        scanner?.n(this)
    }

    override fun u0(bundle: Bundle?) {
        super.u0(bundle)

        // The cast throws if the hosting object is not an AppActivity.
        activity = w() as AppActivity
    }

    override fun y0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val qrView = a(w())

        qrView.setResultHandler(this)

        // QR_CODE is the only accepted barcode format.
        qrView.setFormats(listOf(BarcodeFormat.QR_CODE))
        qrView.f()
        scanner = qrView

        return scanner!!
    }

    override fun B0() {
        super.B0()
    }

}
