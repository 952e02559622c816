/*
 * Shows the player's finished games with a total points line, and lets the player share them as
 * one image or reset them. Lifecycle order matters. onCreate caches the host AppActivity and its
 * theme color, and onViewCreated wires the RecyclerView to a GameAdapter and sets up the two
 * buttons. onResume starts an asynchronous Realm query whose change listener feeds the adapter and
 * the total, and onPause removes that listener. Sharing renders every adapter row off-screen with
 * captureRecycler, stacks that image above a snapshot of the results bar with combineVertically,
 * writes a PNG to the cache directory and passes a FileProvider URI to ShareIntentBuilder.
 */
package com.mirivia.app720.app.features.games.results

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.content.model.ContentItem
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.SheetSizer
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.app720.util2.longToast
import androidx.collection.LruCache
import androidx.core.view.ViewCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.theswanhotelcollection.R
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class GameResultsFragment : androidx.fragment.app.DialogFragment() {

    /**
     * Set in onCreate, which every other method here relies on; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity

    private var themeColor: Int = 0

    /**
     * Kept as a field so loadResults and onPause can remove listeners from the current result set.
     */
    private var sheetResults: RealmResults<ContentItem>? = null

    private fun loadResults() {
        // Listeners on a previous result set are removed first, so repeated onResume calls do not
        // leave old listeners updating the views.
        if (sheetResults != null)
            sheetResults!!.removeAllChangeListeners()

        // findAllAsync returns at once with results not yet loaded; the data arrives through the
        // change listener, so the views are updated only there.
        sheetResults = activity.dao.sheetRepository.queryFinishedGames().findAllAsync()

        (sheetResults as RealmResults<ContentItem>).addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> {

            override fun onChange(sheets: RealmResults<ContentItem>, changeSet: OrderedCollectionChangeSet) {

                    // requireView throws if the view is gone, so this relies on onPause removing
                    // the listener, which happens before the view is destroyed.
                    val recyclerView = this@GameResultsFragment.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed)
                    val adapter = recyclerView.adapter as GameAdapter
                    // The live RealmResults itself is passed, so the adapter reads the query's
                    // managed objects directly.
                    adapter.setSheets(sheets)

                    val pointsTotal = SheetSizer.getTotalHeight(sheets)
                    // The singular label is used for a total of 0 or 1; every other total takes
                    // the plural label.
                    val labelResult = pointsTotal.toString() + " " + if (pointsTotal <= 1) this@GameResultsFragment.activity.getString(R.string.point) else this@GameResultsFragment.activity.getString(R.string.points)

                    val resultView = this@GameResultsFragment.requireView().findViewById<TextView>(ViewIds.textViewResult)
                    resultView.text = labelResult

                    // Re-evaluated on every change: the action row is hidden whenever the query
                    // matches no rows, for example after a reset empties the results.
                    if (sheets.isEmpty()) {
                        this@GameResultsFragment.requireView().findViewById<LinearLayout>(ViewIds.linearLayoutButtonsAction).visibility = View.GONE
                    } else {
                        this@GameResultsFragment.requireView().findViewById<LinearLayout>(ViewIds.linearLayoutButtonsAction).visibility = View.VISIBLE
                    }
            }

        })
    }

    override fun onResume() {
        super.onResume()

        // The query starts here rather than in onViewCreated, so each return to the foreground
        // queries again and attaches a new listener.
        loadResults()
    }

    override fun onPause() {

        // Stops updates while paused; loadResults in onResume restores them.
        if (sheetResults != null)
            sheetResults!!.removeAllChangeListeners()

        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only when isTablet is false is the host activity's toolbar title replaced; on tablets it
        // is left unchanged.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            val textViewToolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
            textViewToolbarTitle.text = activity.getString(R.string.games_results)
        }

        ViewCompat.setNestedScrollingEnabled(this.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed), false)
        // setHasFixedSize(true) lets RecyclerView skip re-laying out itself when the adapter's
        // contents change.
        this.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(activity)
        (this.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed)).layoutManager = mLayoutManager

        val drawable = ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)
        // The provider returns the same divider drawable for every group index.
        this.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed).addItemDecoration(DividerItemDecoration(object : DividerProvider { override fun getDividerWithinGroup(group: Int) = drawable }))

        // Created empty; rows appear only once the Realm listener calls setSheets.
        val adapter = GameAdapter(activity)
        this.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed).adapter = adapter

        this.requireView().findViewById<LinearLayout>(ViewIds.linearlayoutBottom).setBackgroundColor(themeColor)
        this.requireView().findViewById<LinearLayout>(ViewIds.linearLayoutResults).setBackgroundColor(themeColor)

        this.requireView().findViewById<Button>(ViewIds.buttonShare).setTextColor(themeColor)
        this.requireView().findViewById<Button>(ViewIds.buttonShare).setOnClickListener { v ->
            if (adapter.itemCount <= 0) {
                this@GameResultsFragment.activity.longToast("Vous devez avoir au moins un résultat de jeu pour partager.")
            } else {

                // Argument order sets the stacking: combineVertically draws its first bitmap at
                // the top, so the list sits above the results bar.
                val bitmapRecollectionListe = captureRecycler(this@GameResultsFragment.requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheetsPlayed))
                val bitmapResult = captureView(this@GameResultsFragment.requireView().findViewById<LinearLayout>(ViewIds.linearLayoutResults))
                val combinedImage= combineVertically(bitmapRecollectionListe, bitmapResult)
                // createTempFile inserts a unique part between prefix and suffix, so each share
                // writes a new file in the cache directory.
                val file = File.createTempFile("temp", ".png", this@GameResultsFragment.activity.cacheDir)
                val stream = ByteArrayOutputStream()
                combinedImage.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream)
                val bitmapdata = stream.toByteArray()
                try {
                    val fos = FileOutputStream(file)
                    fos.write(bitmapdata)
                    fos.flush()
                    fos.close()

                    val builder = ShareIntentBuilder(activity)
                    builder.setChooserTitle(activity.getString(R.string.share_with))
                    // The authority must match a FileProvider declared for the app whose paths
                    // include the cache directory; otherwise getUriForFile throws and no share
                    // starts.
                    val fileUri = FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", file)
                    builder.addImage(fileUri)

                    builder.share()

                } catch (e: Exception) {

                }


            }
        }

        // resetFinishedSheets runs only inside the onPositive callback, not on the button click itself.
        this.requireView().findViewById<Button>(ViewIds.buttonReinitilisation).setOnClickListener { v ->
            val builder = MaterialDialog.Builder(activity)
            builder.title(activity.getString(R.string.delete_results_title))
            builder.content(activity.getString(R.string.delete_results_body))
            builder.positiveText(getResources().getString(android.R.string.yes))
            builder.onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                    // No refresh is done here; the list and total update only if the reset changes
                    // the rows matched by the query in loadResults.
                    activity.dao.sheetRepository.resetFinishedSheets()
                }
            })
            builder.negativeText(getResources().getString(android.R.string.cancel))
            // Back or a tap outside dismisses the dialog without resetting.
            builder.cancelable(true)
            builder.show()
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Requested before the dialog's content is set, as requestWindowFeature requires, so the
        // dialog has no title bar when the fragment is shown as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }



    /**
     * Both branches do the same thing: the result is b1's width by the sum of both heights, with
     * b1 at the top and b2 directly below. Example: a 1080x2000 list and a 1080x150 bar give
     * 1080x2150. Any part of b2 wider than b1 is cut off on the right.
     */
    fun combineVertically(b1: Bitmap, b2: Bitmap): Bitmap {
        return if (b1.height > b2.height)
            Bitmap.createBitmap(b1.width, b1.height + b2.height, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply {
                    drawBitmap(b1, 0f, 0f, null)
                    drawBitmap(b2, 0f, b1.height.toFloat(), null)
                }
            }
        else
            Bitmap.createBitmap(b1.width, b1.height + b2.height, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply {
                    drawBitmap(b1, 0f, 0f, null)
                    drawBitmap(b2, 0f, b1.height.toFloat(), null)
                }
            }
    }

    /**
     * The view must already be laid out, since a zero width or height makes createBitmap throw.
     * The background, or white if there is none, is painted first, and then view.draw paints the
     * view and its children over it.
     */
    fun captureView(view: View): Bitmap{
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        if (bgDrawable != null) {
            bgDrawable.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return bitmap
    }

    /**
     * Renders every adapter item, not just the visible ones. For each position it creates and
     * binds a fresh holder, measures it at the RecyclerView's width with unbounded height, lays it
     * out, stores its drawing-cache bitmap by position and adds its height to the total.
     */
    fun captureRecycler(recyclerView: RecyclerView): Bitmap{
        val adapter = recyclerView.adapter
        val itemCount = adapter!!.itemCount
        var iHeight = 0

        val bp = Paint()

        // The cache size is max heap in KB divided by 8, but with no sizeOf override each entry
        // counts as 1, so it holds up to that many bitmaps. Example: a 256 MB heap gives 262144 KB
        // and a limit of 32768 entries.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        val bitmapCache = LruCache<String, Bitmap>(cacheSize)

        for (i in 0 until itemCount) {
            val holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)

            holder.itemView.setDrawingCacheEnabled(true)
            holder.itemView.buildDrawingCache()

            val drawingCache = holder.itemView.drawingCache
            if (drawingCache != null) {
                bitmapCache.put(i.toString(), drawingCache)
            }


            iHeight += holder.itemView.measuredHeight
        }


        // The height is the sum of the measured item heights; the width comes from
        // recyclerView.measuredWidth while items were measured at recyclerView.width, and the two
        // match once the list is laid out.
        val bitmap = Bitmap.createBitmap(recyclerView.measuredWidth, iHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var iTop = 0f

        // Items are drawn top to bottom in adapter order, each offset by the total height of the
        // items before it.
        for (i in 0 until itemCount) {

            val drawingCache = bitmapCache.get(i.toString())

            canvas.drawBitmap(drawingCache!!, 0f, iTop, bp)

            iTop += drawingCache.height
            drawingCache.recycle()



        }
        return bitmap
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = getActivity() as AppActivity

        themeColor = activity.themeColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The last two arguments ensure LayoutParams are inflated properly.
        return inflater.inflate(R.layout.fragment_game_results, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns the fixed tag string held in TAG.
         */
        fun getTag(): String {
            return TAG
        }

        private val TAG = "GameResultsFragment"
    }
}
