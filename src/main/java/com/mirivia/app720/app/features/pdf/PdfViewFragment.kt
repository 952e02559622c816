/*
 * Displays a local PDF file and can offer a share button for it. The file path, toolbar title and
 * share flag come from newInstance arguments, or from saved state once onSaveInstanceState has
 * stored them, and are read in onCreate. onViewCreated loads the file into a PDFView only if it
 * exists. The tinted share button is shown only when the file exists and sharing is allowed. A
 * click shares the file through a FileProvider content URI. onResume puts the title in the
 * toolbar.
 */
package com.mirivia.app720.app.features.pdf

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.theswanhotelcollection.R
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

class PdfViewFragment : Fragment() {
    /**
     * Read in onCreate and used again at share time, so it must outlive view recreation.
     */
    private lateinit var pdfFileLocalePath: String
    private lateinit var title: String
    private var sharable : Boolean = false
    private lateinit var activity: AppActivity

    /**
     * These keys match the argument keys, so onCreate can read either bundle the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_FILE_PATH, pdfFileLocalePath)
        outState.putString(KEY_TITLE, title)
        outState.putBoolean(KEY_SHARABLE, sharable)
    }

    override fun onResume() {
        super.onResume()

        // Unlike the orders screen, this sets the title on every resume without checking which
        // fragment is current.
        activity.findViewById<android.widget.TextView>(ViewIds.textViewToolbarTitle).text = title
    }

    companion object {
        private const val TAG : String = "PdfViewFragment"
        private const val KEY_FILE_PATH : String = "pdf_file_local_path"
        private const val KEY_TITLE : String = "title"
        private const val KEY_SHARABLE : String = "is_sharable"

        /**
         * onCreate needs the path and title, so creating the fragment any other way makes the !!
         * in onCreate throw.
         */
        fun newInstance(pdfFileLocalPath: String, isShareable: Boolean, title: String): PdfViewFragment {
            val fragment : PdfViewFragment = PdfViewFragment()
            val args = Bundle()

            args.putString(KEY_FILE_PATH, pdfFileLocalPath)
            args.putString(KEY_TITLE, title)
            args.putBoolean(KEY_SHARABLE, isShareable)

            fragment.arguments = args

            return fragment
        }

        fun getTag() : String {
            return TAG
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activity = getActivity() as AppActivity

        // Saved state takes precedence over the fragment arguments
        val arguments = savedInstanceState ?: getArguments()
        // Throws NullPointerException if the chosen bundle lacks the path or title, while the
        // share flag falls back to false when absent.
        this.pdfFileLocalePath = arguments!!.getString(KEY_FILE_PATH)!!
        this.title = arguments.getString(KEY_TITLE)!!
        this.sharable = arguments.getBoolean(KEY_SHARABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_pdfview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val file = File(pdfFileLocalePath)

        if (file.exists()) {
            requireView().findViewById<PDFView>(ViewIds.pdfView).useBestQuality(true)
            // Scrolls vertically from page 0, with no annotations, no password and no scroll
            // handle.
            requireView().findViewById<PDFView>(ViewIds.pdfView).fromFile(file)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .load()

            if (sharable) {
                val share = requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare)

                // mutate gives this button its own drawable state, so the tint does not spread to
                // other users of the same drawable.
                val drawable = share.drawable.mutate()
                drawable.setColorFilter(ColorParser.parseColor(activity.getAppPreferences()), PorterDuff.Mode.SRC_ATOP)

                share.visibility = View.VISIBLE

                share.setOnClickListener {
                    // The file is checked again at click time, so a file removed after the view
                    // was built makes the click do nothing.
                    val file = File(pdfFileLocalePath)

                    if(file.exists()) {
                        val context = activity
                        val builder = ShareIntentBuilder(context)
                        builder.setChooserTitle(context.getString(R.string.share_with))
                        // getUriForFile throws IllegalArgumentException unless this authority
                        // matches a declared provider whose paths include the file.
                        builder.addPdf(FileProvider.getUriForFile(context, "com.mirivia.theswanhotelcollection.fileprovider", file))
                        builder.share()
                    }
                }
            } else {
                requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare).visibility = View.GONE
            }
        } else {
            // With a missing file, neither the PDF is loaded nor the share button shown.
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare).visibility = View.GONE
        }
    }
}
