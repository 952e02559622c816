/*
 * Shows a web address in a WebView with back, forward, refresh and share buttons, and reports the
 * result of payment pages. newInstance packs the address, title and payment flag into the
 * arguments; onCreate reads them back from the saved state or the arguments, and onViewCreated
 * configures the WebView, tints the buttons, installs a download listener and a WebViewClient, and
 * then loads the address. The client's page callbacks tint the buttons by loading state and
 * history, and on payment flows they watch the finished URL or page title. PDF downloads are
 * redirected to the Docs viewer instead, which sets pdfDownloaded and pdfUrl so that the share
 * button downloads the PDF to a cache file and shares it rather than sending the page address as
 * text.
 */
package com.mirivia.app720.app.features.webview

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.address.PaymentFragment
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result

import com.afollestad.materialdialogs.MaterialDialog
import timber.log.Timber

import java.io.File

/**
 * The host must be an AppActivity: onCreate casts to it, and later code uses it for preferences,
 * strings, dialogs and the fragment manager.
 */
class WebViewFragment : Fragment(), View.OnClickListener {
    companion object {
        /**
         * Log tag for the payment status lines written in onPageFinished.
         */
        val TAG = "Webview"
        private val KEY_URL = "url"
        private val KEY_TITLE = "title"
        private val KEY_FROM_PAYMENT = "fromPayment"

        val FRAGMENT_TAG = "WebViewFragment"

        /**
         * Stores the three values under the same keys that onSaveInstanceState writes, so onCreate
         * can read them from either bundle.
         */
        fun newInstance(url: String, title: String, fromPayment: Boolean):WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString(KEY_URL, url)
            args.putString(KEY_TITLE, title)
            args.putBoolean(KEY_FROM_PAYMENT,fromPayment)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate from getActivity(); reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity
    private lateinit var url: String
    private lateinit var title: String
    private var fromPayment: Boolean = false
    /**
     * True while a PDF is shown through the viewer. The download listener sets it, onPageStarted
     * clears it for any other address, and it decides whether share sends text or a file.
     */
    private var pdfDownloaded:Boolean = false
    // Address of the PDF last shown through the viewer, the file that the share button sends.
    private var pdfUrl: String? = null
    private var progressDialog: MaterialDialog? = null
    /**
     * Downloaded copy of pdfUrl, reused by share while the file still exists; set to null whenever
     * a new PDF is opened.
     */
    private var tempFile: File? = null  // Store reference

    /**
     * Writes the same keys as newInstance, so a recreated fragment restores its address, title and
     * flag from this bundle; the WebView's own state goes into the same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TITLE, title)
        outState.putString(KEY_URL, url)
        outState.putBoolean(KEY_FROM_PAYMENT,fromPayment)
        view?.findViewById<WebView>(ViewIds.myWebView)?.saveState(outState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hardware layer on KitKat and later, software rendering on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requireView().findViewById<WebView>(ViewIds.myWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            requireView().findViewById<WebView>(ViewIds.myWebView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // JavaScript and DOM storage are on, pinch zoom works without on-screen controls, and
        // pages are laid out to a wide viewport and scaled to fit the screen.
        requireView().findViewById<WebView>(ViewIds.myWebView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.setSupportZoom(true)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
        }
        // Computed once here and captured by the client callbacks below, which switch buttons
        // between this theme color and grey.
        val themeColor = ColorParser.parseColor(activity.appPreferences)
        val greyColor = ContextCompat.getColor(activity, R.color.colorGreyLight)

        // mutate() gives this view its own drawable state, so the tint does not change other users
        // of the same resource; all buttons start grey until a page finishes loading.
        requireView().findViewById<ImageView>(ViewIds.imageViewBack).drawable.mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<LinearLayout>(ViewIds.linearLayoutBack).setOnClickListener(this)

        requireView().findViewById<ImageView>(ViewIds.imageViewForward).drawable.mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<LinearLayout>(ViewIds.linearLayoutForward).setOnClickListener(this)

        requireView().findViewById<ImageView>(ViewIds.imageViewShare).drawable.mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<LinearLayout>(ViewIds.linearLayoutShare).setOnClickListener(this)

        requireView().findViewById<ImageView>(ViewIds.imageViewRefresh).drawable.mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<LinearLayout>(ViewIds.linearLayoutRefresh).setOnClickListener(this)

        // PDFs are shown through the Google Docs viewer instead of being downloaded
        requireView().findViewById<WebView>(ViewIds.myWebView).setDownloadListener { downloadUrl, _, _, mimetype, _ ->
            if ("application/pdf" == mimetype) {
                // Uri.encode escapes characters such as & and ? in the PDF address, so they stay
                // inside the viewer's url parameter instead of splitting its query.
                val googleSheetUrl = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(downloadUrl)}"

                requireView().findViewById<WebView>(ViewIds.myWebView).loadUrl(googleSheetUrl)
                // Set after loadUrl is called; the onPageStarted that follows for the viewer
                // address keeps it true because that address passes the gview prefix check.
                pdfDownloaded=true
                pdfUrl = downloadUrl
                // A new PDF needs a new download before it is shared.
                tempFile = null
            }
        }
        requireView().findViewById<WebView>(ViewIds.myWebView).webViewClient = object : WebViewClient() {

            // The String overload serves older Android releases; both overloads route through
            // handleUrl, where false lets the WebView load the address itself.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return handleUrl(url)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                // A request with no URL returns false, so the WebView loads it normally.
                return request.url?.let { return handleUrl(it.toString()) } ?: false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Any page outside the viewer means the PDF was left behind, so share goes back to
                // sending the page address; for example, pressing back from the viewer to the
                // original page clears the flag.
                if (url?.startsWith("https://docs.google.com/gview") != true) {
                    pdfDownloaded = false
                }
                // Share stays grey while a page loads and turns to the theme color in
                // onPageFinished.
                setLoadingState(view, isLoading = true)
                getView()?.findViewById<ImageView>(ViewIds.imageViewShare)?.apply {
                    drawable?.mutate()?.setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
                }
            }

            override fun onPageFinished(view: WebView?, url: String) {
                super.onPageFinished(view, url)
                if (view != null) {
                    setLoadingState(view, isLoading = false)
                }
                getView()?.findViewById<ImageView>(ViewIds.imageViewShare)?.apply {
                    drawable?.mutate()?.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
                }
                // Payment results are found in two ways: a URL containing /payment/success/, or a
                // page title holding a status word. A title of "paid" shows the order-complete
                // dialog, "cancelled" or "expired" pops this fragment off the back stack, and any
                // other title changes nothing.
                if (isFromPayment()) {
                    if (url.contains("/payment/success/")) {
                        CartTotalHelper.showOrderCompleteDialog(getAppActivity())
                    }
                    else  {
                        val title=view?.title
                        if(title != null){
                            Timber.tag(TAG).d("paiement status : $title")
                           if( view?.title=="paid" || view?.title=="cancelled" || view?.title=="expired"){
                               if( view?.title=="paid"){
                                   CartTotalHelper.showOrderCompleteDialog(getAppActivity())
                               }
                               else{
                                   getAppActivity().supportFragmentManager.popBackStack()
                               }
                           }
                        }
                    }


                }
            }

            // Every load error, HTTP error or certificate error ends in onLoadError, which clears
            // the loading state.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                onLoadError(view)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                onLoadError(view)
            }

            // The base implementation cancels the request, so the page does not go on loading
            // after a certificate error.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                onLoadError(view)
            }

            // Returns true when the URL was handled outside of the normal WebView loading
            private fun handleUrl(url: String): Boolean {
                when {
                    url.startsWith("intent://") -> {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            return if (fallbackUrl != null) {
                                requireView().findViewById<WebView>(ViewIds.myWebView).loadUrl(fallbackUrl)
                                true
                            } else {
                                false
                            }
                        }
                    }
                    // Web, phone, SMS, mail and map addresses return false, so the WebView handles
                    // them itself.
                    url.startsWith("http:") || url.startsWith("https:") -> return false
                    url.startsWith("tel:") -> return false
                    url.startsWith("sms:") -> return false
                    url.startsWith("mailto:") -> return false
                    url.startsWith("geo:0,0?q=") -> return false
                    url.startsWith("maps:") -> return false
                }
                // Any other scheme goes to the system as ACTION_VIEW. If no app can open it, the
                // exception is caught, logged and false is returned.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    getAppActivity().startActivity(intent)
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return false
            }

            // Hides the progress overlay and greys share, since a failed page has nothing to
            // share.
            private fun onLoadError(view: WebView?) {
                setLoadingState(view, isLoading = false)

                getView()?.findViewById<ImageView>(ViewIds.imageViewShare)?.apply {
                    drawable?.mutate()?.setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP)
                }
            }

            // getView() is null once the fragment's view is gone, so a callback that arrives late
            // does nothing. Back and forward take the theme color only when the WebView has
            // history in that direction.
            private fun setLoadingState(view: WebView?, isLoading: Boolean) {
                if (view != null && getView()?.findViewById<FrameLayout>(ViewIds.frameLayoutProgressBar)!=null) {
                    requireView().findViewById<FrameLayout>(ViewIds.frameLayoutProgressBar).visibility =
                        if (isLoading) View.VISIBLE else View.GONE

                    requireView().findViewById<ImageView>(ViewIds.imageViewRefresh).apply {
                        drawable.mutate().setColorFilter(
                            if (isLoading) greyColor else themeColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    requireView().findViewById<ImageView>(ViewIds.imageViewBack).apply {
                        drawable.mutate().setColorFilter(
                            if (view.canGoBack()) themeColor else greyColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    requireView().findViewById<ImageView>(ViewIds.imageViewForward).apply {
                        drawable.mutate().setColorFilter(
                            if (view.canGoForward()) themeColor else greyColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
            }
        }

        // Loaded last, so the download listener and the client are installed before the first
        // request.
        requireView().findViewById<WebView>(ViewIds.myWebView).loadUrl(url)
    }
    fun      getAppActivity(): AppActivity {
        return activity
    }

    fun isFromPayment(): Boolean {
        return fromPayment
    }

    /**
     * FileProvider turns the cache file into a content URI that other apps can read; the authority
     * string has to match a provider declared for the app, or getUriForFile throws.
     */
    private fun shareFile(file: File) {
        val shareIntentBuilder = ShareIntentBuilder(activity)
        shareIntentBuilder.setChooserTitle(activity.getString(R.string.share_with))

        val uri = FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", file)

        shareIntentBuilder.addPdf(uri)
        shareIntentBuilder.share()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.linearLayoutBack -> {
                if (requireView().findViewById<WebView>(ViewIds.myWebView)?.canGoBack() == true) requireView().findViewById<WebView>(ViewIds.myWebView)?.goBack()
            }
            R.id.linearLayoutForward -> {
                if (requireView().findViewById<WebView>(ViewIds.myWebView)?.canGoForward() == true) requireView().findViewById<WebView>(ViewIds.myWebView)?.goForward()
            }
            R.id.linearLayoutRefresh -> {
                requireView().findViewById<WebView>(ViewIds.myWebView)?.reload()
            }
            R.id.linearLayoutShare -> {

                // Nothing is shared until the WebView has an address.
                val url=requireView().findViewById<WebView>(ViewIds.myWebView)?.url
                if(url!=null){
                    YoYo.with(Techniques.Tada).duration(1000).playOn(requireView().findViewById<ImageView>(ViewIds.imageViewShare))
                    // For ordinary pages, the app name and the address go out as text with the
                    // page title as subject, or an empty subject when the title is null.
                    if (!pdfDownloaded ) {
                        val pageTitle=requireView().findViewById<WebView>(ViewIds.myWebView)?.title ?: ""
                        ShareIntentBuilder(activity).setText(
                            "${activity.getString(R.string.app_name)} - $url"
                        ).setSubject(
                            pageTitle
                        ).share()
                    }
                    else{
                        // A PDF downloaded earlier is shared again without a second download, as
                        // long as the cache file still exists.
                        if (tempFile != null && tempFile!!.exists()) {
                            shareFile(tempFile!!)
                        }
                        else{
                            // Any earlier progress dialog is dismissed first, so only one is ever
                            // on screen.
                            progressDialog?.dismiss()

                            val dialogBuilder = MaterialDialog.Builder(activity)
                            dialogBuilder.content(R.string.pleas_wait)
                            dialogBuilder.progress(true, 100)
                            dialogBuilder.cancelable(true)
                            progressDialog = dialogBuilder.show()
                            // Préparer un fichier temporaire
                            val fileTmp = File.createTempFile("temp_", ".pdf", activity.getCacheDir())

                            // Télécharger via Fuel
                            Fuel.download(pdfUrl ?: this.url)
                                .fileDestination { _, _ -> fileTmp
                                } // Forcer la destination du téléchargement
                                .response {request  , _, result ->
                                    progressDialog?.dismiss()

                                    // On success the file is kept in tempFile so the next share
                                    // reuses it, then shared; on failure an error dialog asks the
                                    // user to try again and tempFile is left unchanged.
                                    when (result) {
                                        is Result.Success -> {
                                            setTempFile(fileTmp)
                                            shareFile(fileTmp)
                                        }
                                        is Result.Failure -> {
                                            val builder = MaterialDialog.Builder(getAppActivity())
                                            builder.title(R.string.error)
                                            builder.content(R.string.try_again)
                                            builder.positiveText(android.R.string.ok)
                                            builder.cancelable(true)
                                            builder.show()
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * The saved state wins over the arguments; if neither is present, or the address or title is
     * missing, the !! operators throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        val bundle = (savedInstanceState ?: arguments)!!
        url = bundle.getString(KEY_URL)!!
        // This line is logged under PaymentFragment's tag, not this class's TAG.
        Timber.tag(PaymentFragment.TAG).d("url: $url")
        title = bundle.getString(KEY_TITLE)!!
        fromPayment=bundle.getBoolean(KEY_FROM_PAYMENT,false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kwebview, container, false) as ViewGroup

    }

    /**
     * The title goes into the host activity's toolbar on every start, and the activity is allowed
     * to rotate freely with the sensor.
     */
    override fun onStart() {
        super.onStart()
        val tvTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
        tvTitle.text = title
        getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)

    }

    /**
     * Forwards the fragment lifecycle to the WebView, so the page's extra processing resumes with
     * the fragment and stops in onPause.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(ViewIds.myWebView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<WebView>(ViewIds.myWebView)?.onPause()
    }

    /**
     * Releases the WebView's resources when the fragment's layout is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val webView = view?.findViewById<WebView>(ViewIds.myWebView)
        webView?.destroy()
    }

    /**
     * Called from the download callback, so later shares reuse the downloaded PDF.
     */
    fun setTempFile(tempFile: File?) {
        this.tempFile = tempFile
    }

}
