/*
 * Shows a bottom sheet of actions for one occurrence of a content item: adding it to the calendar,
 * and adding or removing it as a favorite. onCreate reads the sheet id and occurrence id from the
 * saved state or the arguments. onViewCreated installs the options adapter, and onStart then
 * queries the item and attaches a Realm listener that rebuilds the option list whenever the item
 * changes. onStop detaches the listener. Tapping an option runs its action, dismisses the sheet
 * and passes the chosen SheetOption to the target fragment through onActivityResult under
 * requestCode. The ids and activity must be set in onCreate before the other callbacks run, and
 * the listener only finds an adapter once onViewCreated has run, which happens before onStart.
 */
package com.mirivia.app720.app.features.sheet

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.NotificationHelper
import com.mirivia.app720.helper.CalendarEventHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.toast
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.content.model.ContentItem
import app.content.model.Favorite
import io.realm.RealmObjectChangeListener

class BottomSheetOptionsFragment : BottomSheetDialogFragment() {

    /**
     * The order of these constants does not decide display order: sheetListener always adds
     * ADD_TO_CALENDAR first, then at most one of the two favorite options.
     */
    enum class SheetOption(@StringRes val labelRes: Int) {
        ADD_TO_CALENDAR(R.string.add_to_calendar),
        ADD_TO_FAVORITES(R.string.add_to_favorites),
        REMOVE_FROM_FAVORITES(R.string.remove_from_favorites),
    }

    /**
     * Inner class so that its view holders can read the fragment's textColor; cornerRadius is in
     * pixels and onClick receives the tapped option.
     */
    inner class OptionsAdapter(
            private val cornerRadius: Float,
            val onClick: (option: SheetOption) -> Unit
    ) : RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>() {

        /**
         * Stays null until setOptions is called; getItemCount then reports 0, so nothing is bound.
         */
        private var options: List<SheetOption>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val view = LayoutInflater.from(
                    parent.context).inflate(R.layout.viewholder_sheet_option, parent, false)
            return OptionViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: OptionViewHolder, position: Int) {
            // mutate() keeps the radius change from reaching other views that share the same
            // background state; the cast throws if the item layout's background is not a
            // GradientDrawable.
            val drawable = viewHolder.itemView.background.mutate() as GradientDrawable
            // cornerRadii takes eight values, an x/y pair per corner in the order top-left,
            // top-right, bottom-right, bottom-left. The first four values therefore round the top,
            // so a column of rows looks like one rounded block. With two options, row 0 gets
            // rounded top corners and row 1 rounded bottom corners; with one option both ends are
            // rounded; middle rows are square.
            drawable.cornerRadii = when {
                position == 0 && position == itemCount - 1 -> {
                    floatArrayOf(
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                }
                position == 0 -> {
                    floatArrayOf(
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            0f, 0f, 0f, 0f) // top left, top right, bottom right, bottom left
                }
                position == itemCount - 1 -> {
                    floatArrayOf(
                            0f, 0f, 0f, 0f,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                }
                else -> {
                    floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                }
            }

            // options is non-null here because itemCount is 0 while it is null, so no position
            // gets bound.
            viewHolder.bind(options!![position])
        }

        /**
         * Replaces the whole list and redraws every row; sheetListener calls this on each rebuild.
         */
        fun setOptions(sheetOptions: List<SheetOption>) {
            options = sheetOptions
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return options?.size ?: 0
        }

        inner class OptionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The item layout's root view must be a Button, or this cast throws.
             */
            private val button = v as Button

            init {
                // textColor is set in onCreate, before any view holder can exist.
                button.setTextColor(textColor)
            }

            fun bind(sheetOption: SheetOption) {
                button.text = itemView.context.getString(sheetOption.labelRes)

                // The listener is set again on every bind so that a recycled holder reports its
                // current option, not an earlier one.
                itemView.setOnClickListener {
                    onClick(sheetOption)
                }
            }
        }
    }

    companion object {
        val fragmentTag = "BottomSheetOptionsFragment"
        private val sheetIdKey = "sheetId"
        private val occurrenceIdKey = "sheetOccurrenceId"
        /**
         * Passed to setTargetFragment and echoed back in onActivityResult so the target can tell
         * this result from others.
         */
        val requestCode = 6547879
        /**
         * Intent extra key under which the chosen SheetOption is stored as a Serializable enum.
         */
        val sheetOptionKey = "sheet_option"

        /**
         * Stores both ids in the arguments so they survive the fragment being recreated, and
         * registers the fragment that will receive the chosen option.
         */
        fun newInstance(targetFragment: Fragment, sheetId: String, occurrenceId: String): BottomSheetOptionsFragment {
            val newSheetFragment = BottomSheetOptionsFragment()
            val contentInfo = Bundle()

            contentInfo.putString(sheetIdKey, sheetId)
            contentInfo.putString(occurrenceIdKey, occurrenceId)

            newSheetFragment.setTargetFragment(targetFragment, requestCode)
            newSheetFragment.arguments = contentInfo

            return newSheetFragment
        }
    }

    /**
     * Holds 0 until onCreate copies the activity's theme color into it.
     */
    var textColor = 0
    /**
     * Assigned in onCreate by casting the host; this throws if the host is not an AppActivity.
     */
    lateinit var activity: AppActivity
    lateinit var sheetId: String
    lateinit var sheetOccurrenceId: String
    /**
     * Null until observeSheet runs, or if no item has sheetId.
     */
    private var sheet: ContentItem? = null

    /**
     * Fires when the observed item changes, and directly from observeSheet. An item that is no
     * longer valid, for example after deletion, closes the sheet. Otherwise the list is rebuilt:
     * if sheetOccurrenceId matches none of the occurrences, the list is empty and only Cancel
     * remains. Favorite options appear only when the isPickup preference is set: an existing
     * favorite for this local id, type, sheet and occurrence gives REMOVE, and no match gives ADD.
     */
    private val sheetListener = RealmObjectChangeListener<ContentItem> { sheet, _ ->
        if (!sheet.isValid) {
            dismiss()
            return@RealmObjectChangeListener
        }

        // The view is null before it is created or after it is destroyed; the rebuild is then
        // skipped.
        view?.findViewById<RecyclerView>(R.id.recyclerViewOptions)?.let { recyclerView ->
            (recyclerView.adapter as? OptionsAdapter)?.let { optionsAdapter ->
                val newOptions = mutableListOf<SheetOption>()
                val occurrence = sheet.occurrences?.firstOrNull { it.id == sheetOccurrenceId }

                if (occurrence != null) {
                    newOptions.add(SheetOption.ADD_TO_CALENDAR)

                    if (activity.getAppPreferences().isPickup) {
                        val favorite = activity.dao.favoriteQueries.queryFavoritesByType(
                            activity.getAppPreferences().localId,
                            Favorite.sheetType,
                            sheetId,
                            sheetOccurrenceId
                        ).findFirst()

                        if (favorite == null) {
                            newOptions.add(SheetOption.ADD_TO_FAVORITES)
                        }
                        else {
                            newOptions.add(SheetOption.REMOVE_FROM_FAVORITES)
                        }
                    }
                }

                optionsAdapter.setOptions(newOptions)
            }
        }
    }

    /**
     * Uses the same keys as the arguments so onCreate can read either bundle the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(sheetIdKey, sheetId)
        outState.putString(occurrenceIdKey, sheetOccurrenceId)
    }

    /**
     * The item is queried again on each start, so changes made while the fragment was stopped are
     * reflected.
     */
    override fun onStart() {
        super.onStart()
        observeSheet()
    }

    override fun onStop() {
        super.onStop()
        // Keeps the listener from firing while the fragment is not visible.
        sheet?.removeChangeListener(sheetListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.recyclerViewOptions).let { recyclerView ->
            val cornerRadius = view.context.convertDpToPixel(12f).toFloat()

            recyclerView.adapter = OptionsAdapter(cornerRadius) { sheetOption ->
                when (sheetOption) {
                    SheetOption.ADD_TO_CALENDAR -> {
                        // If the item or occurrence is missing, no event is added, but the sheet
                        // still closes and the result is still sent below.
                        sheet?.let { sheet ->
                            val occurrence = sheet.occurrences?.firstOrNull { it.id == sheetOccurrenceId }

                            if (occurrence != null) {
                                // A null title becomes an empty event title.
                                CalendarEventHelper.addEventToCalendar(view.context, sheet.title ?: "", occurrence)
                            }
                        }

                        dismiss()
                    }
                    SheetOption.ADD_TO_FAVORITES, SheetOption.REMOVE_FROM_FAVORITES -> {
                        sheet?.let { sheet ->
                            val occurrence = sheet.occurrences?.firstOrNull { it.id == sheetOccurrenceId }

                            if (occurrence != null) {
                                // The boolean is true to add and false to remove; the callback
                                // receives a realm and merchant id so that favorite notifications
                                // can be rescheduled.
                                activity.dao.favoriteQueries.toggleFavorite(
                                        Favorite.sheetType,
                                        sheetId,
                                        sheetOption == SheetOption.ADD_TO_FAVORITES,
                                        occurrence.id
                                ) { realm, merchantId ->
                                    NotificationHelper.rescheduleFavorites(activity, realm, merchantId)
                                }

                                activity.toast(if (sheetOption == SheetOption.ADD_TO_FAVORITES) R.string.added_to_your_favorites_list else R.string.removed_from_your_favorites_list)
                            }
                        }

                        dismiss()
                    }
                }

                // Sent for every tapped option, even when no action ran; nothing is sent if there
                // is no target fragment.
                targetFragment?.onActivityResult(
                    requestCode,
                    Activity.RESULT_OK,
                    Intent().apply { putExtra(
                            sheetOptionKey,
                            sheetOption
                    ) }
                )
            }
            // Draws a divider below every item except the last one
            recyclerView.addItemDecoration(object: RecyclerView.ItemDecoration() {
                // A 1dp gap, in pixels, used as both the row spacing and the divider thickness.
                private val offset = view.context.convertDpToPixel(1f)
                private val paint = Paint().apply { color = ContextCompat.getColor(activity, R.color.beauty_light_gray_solid) }

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val holder = parent.getChildViewHolder(view)
                    val pos = parent.getChildAdapterPosition(view)

                    // Only rows after the first get a top gap, so the gaps fall between rows and
                    // never above the first one.
                    if (holder == null || pos == RecyclerView.NO_POSITION || pos <= 0) {
                        return
                    }

                    outRect.top = offset
                }

                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDraw(c, parent, state)

                    // Stops before the last attached child and paints each divider into the gap
                    // reserved at the top of the row that follows.
                    for (i in 0 until (parent.childCount - 1)) {
                        val view = parent.getChildAt(i)
                        val holder = parent.getChildViewHolder(view)
                        val pos = parent.getChildAdapterPosition(view)

                        if (holder == null || pos == RecyclerView.NO_POSITION) {
                            continue
                        }

                        c.drawRect(view.left.toFloat(), view.bottom.toFloat(), view.right.toFloat(), view.bottom.toFloat() + offset, paint)
                    }
                }
            })
        }

        // Cancel only closes the sheet; no result reaches the target fragment.
        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dismiss() }
    }

    private fun observeSheet() {
        // Removing the listener from the previous object first keeps it from being registered
        // twice across repeated starts.
        sheet?.removeChangeListener(sheetListener)
        sheet = activity.dao.sheetRepository.querySheetById(sheetId).findFirst()
        sheet?.addChangeListener(sheetListener)
        // Realm calls the listener only on later changes, so the options are built once now.
        sheet?.let { sheetListener.onChange(it, null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the custom bottom-sheet theme before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

        activity = getActivity() as AppActivity

        // Saved state is preferred after recreation, and the arguments are used on first creation;
        // a missing bundle or id throws.
        with (savedInstanceState ?: arguments) {
            sheetId = this!!.getString(sheetIdKey)!!
            sheetOccurrenceId = this.getString(occurrenceIdKey)!!
        }

        // Read here so that onCreateView and the view holders can apply it.
        textColor = activity.themeColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The layout root must be a ConstraintLayout, or this cast throws.
        return (inflater.inflate(R.layout.fragment_bottom_sheet_options, container, false) as ConstraintLayout).also { v ->
            v.findViewById<Button>(R.id.buttonCancel).setTextColor(textColor)
        }
    }
}
