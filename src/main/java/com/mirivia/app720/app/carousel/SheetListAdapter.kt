/*
 * Adapts a mixed list of sheet instances, ads, categories, title strings and date headers into
 * RecyclerView rows. getItemViewType picks one of eight holder types from each item's class, its
 * validity and the selected category's display settings. onCreateViewHolder builds the matching
 * holder and onBindViewHolder fills it. The shared SheetViewHolder helpers handle dates, location,
 * price, photo and click for the sheet rows. The same items list also drives drag reordering and
 * popup removal of favorites, sticky date headers and the alphabetical index. Callers replace the
 * list through setItems, clearItems or updateItems.
 */
package com.mirivia.app720.app.carousel

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SectionIndexer
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.DateItem as DisplayDate
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.agenda.AgendaFragment
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import com.mirivia.app720.app.features.favorites.ItemTouchHelperAdapter
import com.mirivia.app720.app.features.productsheet.ProductSheetFragment
import com.mirivia.app720.app.features.r.SearchFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.ColorBlender
import com.mirivia.app720.helper.DistanceHelper
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.NotificationHelper
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.TaxonomyTagHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.helper.isSameDay
import com.mirivia.app720.util.onClickDebounced as bindDebouncedClick
import com.mirivia.app720.util.ColorParser.parseColor
import com.mirivia.app720.util.ColorParser.parseColors
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util.header.StickyHeaderCallback
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.convertPixelsToDp
import com.mirivia.app720.util2.screenHeightInPixel
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import com.squareup.picasso.Picasso
import app.content.model.Ad
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.Download
import app.content.model.Favorite
import app.content.model.SheetInstance
import app.download.queryDownload
import app.download.queryDownloadDownloaded
import io.realm.RealmObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections

/**
 * One adapter serves several screens and changes behaviour by checking the concrete type of
 * fragment. categoryId, when given, fixes the category used for layout choices. sectionsListener
 * is told true or false each time getSections decides whether an alphabetical index is offered.
 */
class SheetListAdapter(val activity: AppActivity,
                       val fragment: Fragment,
                       val categoryId: String? = null,
                       private val sectionsListener: ((Boolean) -> Unit)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter, DividerProvider, SectionIndexer, StickyHeaderCallback {
    private var selectedCategory: Category? = null
    /**
     * Caches the category lazily. A cached Realm object that is no longer valid is dropped first,
     * so the next lines re-query it by categoryId instead of returning a dead object. Without a
     * categoryId the result stays null.
     */
    fun getSelectedCategory(): Category? {
        if (selectedCategory != null && !selectedCategory!!.isValid) {
            selectedCategory = null
        }

        if (selectedCategory == null && categoryId != null) {
            selectedCategory = activity.dao.categoryRepository.queryById(categoryId).findFirst()
        }
        return selectedCategory
    }

    /**
     * The rows in display order. It is null until set, and position indexes elsewhere read
     * straight from it.
     */
    private var items: List<Any>? = null
    /**
     * Holds the first list position for each letter found by the last getSections call.
     * getPositionForSection reads it, so it is only meaningful after getSections has run.
     */
    private var sectionPositions: ArrayList<Int>? = null

    fun getItems(): List<Any>? = items

    /**
     * Replaces the whole list and redraws every row.
     */
    fun setItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Nulling the list makes getItemCount report 0, so the view empties.
     */
    fun clearItems() {
        this.items = null
        notifyDataSetChanged()
    }

    /**
     * Swaps the list without any notify call. The caller must send the matching change itself, as
     * showFavoritePopup does with notifyItemRemoved.
     */
    fun updateItems(items: List<Any>?) {
        this.items = items
    }

    /**
     * May be null if the resource cannot be loaded. The divider callbacks then simply return null.
     */
    private val divider: Drawable? = ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)
    /**
     * mutate() gives this copy its own state. The white colour filter therefore does not also tint
     * the shared divider drawable from the same resource.
     */
    val defaultDivider: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)!!.mutate().apply { setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP) }
    }

    /**
     * Used throughout as a colour int for text, tints, ripples and the distance badge.
     */
    val spanCount = parseColor(activity.appPreferences)
    /**
     * Indexed by category.color in CategoryHolder, so a category's color value must be a valid
     * index into this list.
     */
    val spanSizes = parseColors(activity.appPreferences)

    override fun getDividerAbove(position: Int, groupPosition: Int): Drawable? {
        return divider
    }

    override fun getDividerBelow(position: Int, groupPosition: Int): Drawable? {
        // A divider is drawn below only when either argument equals 5. For example, (5, 0) gives
        // divider and (3, 4) gives null.
        return if (position == 5 || groupPosition == 5) divider else null
    }

    override fun getDividerWithinGroup(position: Int): Drawable? {
         // Position 6 gets the white-filtered copy and every other position gets the plain
         // divider.
         return if (position == 6) defaultDivider else divider
    }

    override fun getFirstDivider(position: Int): Drawable? {
        return divider
    }

    override fun getItemCount(): Int {
        return this.items?.size ?: 0
    }

    /**
     * Reads items without a null check, so RecyclerView must only ask for positions while items is
     * set. Any item class not handled below throws IllegalStateException, so unsupported items
     * must never reach the list.
     */
    override fun getItemViewType(position: Int): Int {
        val item = this.items!![position]

        // An invalidated Realm object, or a sheet instance whose sheet was invalidated, gets type
        // 7. onBindViewHolder then hides it instead of touching dead fields.
        if (item is RealmObject && !item.isValid ||
            item is SheetInstance && !item.sheet.isValid) {
            return 7 // return unavailable holder
        }

        when (item) {
            is SheetInstance -> {
                val category = getSelectedCategory()
                // Type 2 (listing) needs a selected category displayed as listing or grid, or as
                // gallery with grid style. Otherwise a gallery sheet gets type 1 and anything else
                // type 0. For example, with no category, a TYPE_GALLERY sheet gives 1.
                if (category != null && (category.displayType == Category.DISPLAY_LISTING ||
                            category.displayType == Category.DISPLAY_GRID || (category.displayType == Category.DISPLAY_GALLERY && category.displayStyle == Category.DISPLAY_GRID))) {
                    return 2
                } else if (item.sheet.type == ContentItem.TYPE_GALLERY) {
                    return 1
                }
                return 0
            }
            is Ad -> {
                return 3
            }
            is Category -> {
                return 4
            }
            is String -> {
                return 5
            }
            is DisplayDate -> {
                return 6
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    /**
     * Base for the three sheet row holders. Its bind helpers take the target views as arguments
     * because each layout uses different view ids.
     */
    open inner class SheetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        init {
            // Every sheet row gets a ripple background tinted with spanCount, set once at creation
            // rather than on each bind.
            v.background = UiStyleHelper.createRippleDrawable(spanCount)
        }

        /**
         * The schedule appears only when the occurrence is found and the category is null or
         * allows schedules. The place appears only when the category allows it and placeName is
         * non-empty. Address and distance are hidden together when neither flag is set.
         */
        fun bindLocationInfo(
            showAddress: Boolean,
            showDistance: Boolean,
            category: Category?,
            sheet: ContentItem,
            textViewSheetSchedule: TextView,
            textViewSheetPlace: TextView,
            textViewSheetAddress: TextView,
            textViewSheetDistance: TextView,
            occurrenceId: String?) {
            val occurrence = sheet.findOccurrence(occurrenceId)
            if (occurrence != null) {
                val text = if (category == null || category.showSchedule) OccurrenceFormatter.formatTimeRange(occurrence) else null
                textViewSheetSchedule.setTextOrGone(text)
            } else {
                textViewSheetSchedule.visibility = View.GONE
            }

            val place = if ((category == null || category.showPlace) && sheet.placeName.isNotEmpty()) sheet.placeName else null
            textViewSheetPlace.setTextOrGone(place)

            if (showAddress || showDistance) {
                // The distance uses the first address even when it has no street, while the shown
                // address is the first one with a non-blank street. So the two can come from
                // different entries.
                val address = sheet.addresses.firstOrNull()
                if (showAddress) {
                    val addressItem = sheet.addresses.firstOrNull { !it.getStreet().isNullOrBlank() }
                    textViewSheetAddress.setTextOrGone(addressItem?.getFullAddress())
                } else {
                    textViewSheetAddress.visibility = View.GONE
                }

                if (address != null && showDistance) {
                    // The distance needs the last known user location plus both coordinates. If
                    // any of them is missing, the badge is hidden rather than left showing an old
                    // value from a recycled row.
                    val location = activity.mUserLocationViewModel.getLocation().value
                    val latitude = address.latitude
                    val longitude = address.longitude
                    if (location != null && latitude != null && longitude != null) {
                        // The distance view's background must be a GradientDrawable, otherwise the
                        // cast below throws ClassCastException.
                        textViewSheetDistance.text = DistanceHelper.formatDistance(
                            activity,
                            location.latitude,
                            location.longitude,
                            latitude,
                            longitude)
                        (textViewSheetDistance.background as GradientDrawable).setColor(spanCount)
                        textViewSheetDistance.visibility = View.VISIBLE
                    } else {
                        textViewSheetDistance.visibility = View.GONE
                    }
                } else {
                    textViewSheetDistance.visibility = View.GONE
                }
            } else {
                textViewSheetAddress.visibility = View.GONE
                textViewSheetDistance.visibility = View.GONE
            }
        }

        /**
         * The date text is recoloured on every bind, and the date and created date are each shown
         * or hidden independently.
         */
        fun bindDates(
            category: Category?,
            sheet: ContentItem,
            textViewSheetDate: TextView,
            textViewSheetDateCreated: TextView,
            occurrenceId: String?) {
            textViewSheetDate.setTextColor(spanCount)
            val occurrence = sheet.findOccurrence(occurrenceId)
            if (occurrence != null) {
                val column = activity.appPreferences.columnCount
                // Because && binds tighter than ||, the date shows in any of these cases: the
                // category has showDate, the screen is Favorites or Search, or the screen is
                // Agenda and either the grouping is not "day" or the occurrence spans days and has
                // an end date. For example, Agenda grouped by "day" with a same-day occurrence
                // hides it.
                if (category != null && category.showDate ||
                    (fragment is FavoritesFragment || fragment is SearchFragment) || (fragment is AgendaFragment &&
                            (activity.appPreferences.agendaGroup != "day" ||
                                    !occurrence.startDate.isSameDay(occurrence.endDate) &&
                                    OccurrenceFormatter.getEndDate(occurrence, column) != null))) {
                    val text = OccurrenceFormatter.formatDateRange(
                        column,
                        occurrence,
                        activity.mediumDateFormat,
                        activity.longDateFormat)
                    textViewSheetDate.setTextOrGone(text)
                } else {
                    textViewSheetDate.visibility = View.GONE
                }
            } else {
                textViewSheetDate.visibility = View.GONE
            }

            val createdDate = sheet.created
            // The created date needs a category with showDateCreated and a non-null created value.
            // It is formatted with the activity's long format and uppercased.
            if (category == null || !category.showDateCreated || createdDate == null) {
                textViewSheetDateCreated.visibility = View.GONE
            } else {
                textViewSheetDateCreated.text = activity.longDateFormat.format(createdDate).uppercase()
                textViewSheetDateCreated.visibility = View.VISIBLE
            }
        }

        /**
         * Prefers the photo flagged main and falls back to the first photo. With no photos, null
         * is passed on to the loader.
         */
        fun bindPhoto(
            sheet: ContentItem,
            simpleDraweeViewSheet: SimpleDraweeView
        ) {
            ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.getAppPreferences(), sheet.photos.firstOrNull { it.isMain }
                ?: sheet.photos.firstOrNull(), simpleDraweeViewSheet)
        }

        /**
         * Rows with audio never show a price. Otherwise sheet.rating, when present, is formatted
         * by PriceFormatter, and null is handed to setTextOrGone when it is absent.
         */
        fun bindPrice(
            sheet: ContentItem,
            textViewSheetPrice: TextView
        ) {
            if (!sheet.hasAudio) {
                val price = sheet.rating?.let { PriceFormatter.formatPrice(activity, it.toDouble()) }
                textViewSheetPrice.setTextOrGone(price)
            } else {
                textViewSheetPrice.visibility = View.GONE
            }
        }

        fun bindTags(
            sheet: ContentItem,
            tagContainerLayout: TagContainerLayout
        ) {
            TaxonomyTagHelper.bindTags(activity, tagContainerLayout, sheet)
        }

        /**
         * Clicks are debounced. A SheetsFragment first records the clicked sheet id, then the
         * sheet opens with the occurrence as variation.
         */
        fun bindSheetClick(sheetId: String, categoryId: String?, occurrenceId: String?) {
            itemView.bindDebouncedClick {
                if (fragment is SheetsFragment) {
                    fragment.setClickedSheetId(sheetId)
                }
                // filterQuestions follows the fragment's isFutureSelected inside SheetsFragment
                // and is true everywhere else.
                OnClickManager.openSheet(activity, sheetId, categoryId, variationId = occurrenceId, filterQuestions = if (fragment is SheetsFragment) fragment.isFutureSelected else true)
            }
        }
    }

    inner class UnavailableHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Default sheet row (view type 0). The reorder handle and more button are only visible inside
     * FavoritesFragment.
     */
    inner class SheetHolder(v: View) : SheetViewHolder(v) {
        private val dateView: TextView = v.findViewById(ViewIds.textViewSheetDate)
        private val titleView: TextView = v.findViewById(ViewIds.textViewSheetTitle)
        private val dateCreatedView: TextView = v.findViewById(ViewIds.textViewSheetDateCreated)
        private val addressView: TextView = v.findViewById(ViewIds.textViewSheetAddress)
        private val scheduleView: TextView = v.findViewById(ViewIds.textViewSheetSchedule)
        private val placeView: TextView = v.findViewById(ViewIds.textViewSheetPlace)
        private val distanceView: TextView = v.findViewById(ViewIds.textViewSheetDistance)
        private val priceView: TextView = v.findViewById(ViewIds.textViewSheetPrice)
        private val photoView: SimpleDraweeView = v.findViewById(ViewIds.simpleDraweeViewSheet)
        private val tagLayout: TagContainerLayout = v.findViewById(ViewIds.tagContainerLayout)
        val moreButton: ImageView = v.findViewById(ViewIds.imageView3Dots)
        private val reorderButton: ImageView = v.findViewById(ViewIds.imageViewSheetReorder)
        /**
         * Screen Y of the last finger lift on the more button. The click listener reads it to
         * decide whether the popup opens above the button.
         */
        var touchY = 0f

        init {
            // The layout must give these views a left compound drawable, because index 0 is
            // dereferenced without a null check.
            placeView.compoundDrawables[0].setColorFilter(spanCount, PorterDuff.Mode.SRC_ATOP)
            scheduleView.compoundDrawables[0].setColorFilter(spanCount, PorterDuff.Mode.SRC_ATOP)
            dateView.setTextColor(spanCount)
            priceView.setTextColor(spanCount)

            touchY = 0f
            if (fragment is FavoritesFragment) {
                reorderButton.visibility = View.VISIBLE
                moreButton.visibility = View.VISIBLE
                // Returning false leaves the event unconsumed, so the normal click still fires.
                // The touch listener runs before the click, so touchY is already set when
                // showFavoritePopup reads it.
                moreButton.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        touchY = event.rawY
                    }
                    false
                }
            } else {
                moreButton.visibility = View.GONE
                reorderButton.visibility = View.GONE
            }

        }

        /**
         * Distance is shown only for categories sorted by distance, and the address only when the
         * category has showAddress. A null category turns both off.
         */
        fun bind(sheetInstance: SheetInstance, category: Category?) {
            val sheet = sheetInstance.sheet
            val showDistance = category?.sortType == Category.sortByDistance
            val showAddress = category?.showAddress ?: false
            // Without a fixed categoryId the sheet's sourceTag is passed as the category for
            // opening the sheet.
            bindSheetClick(sheet.identifier, categoryId ?: sheet.sourceTag, sheetInstance.occurrence?.occurrenceId)
            titleView.text = sheet.subtitle
            bindDates(category, sheet, dateView, dateCreatedView, sheetInstance.occurrence?.occurrenceId)
            bindLocationInfo(
                showAddress,
                showDistance,
                category,
                sheet,
                scheduleView,
                placeView,
                addressView,
                distanceView, sheetInstance.occurrence?.occurrenceId)
            bindPrice(sheet, priceView)
            bindPhoto(sheet, photoView)
            bindTags(sheet, tagLayout)
            val finalSheetId = sheet.identifier

            if (fragment is FavoritesFragment) {
                // adapterPosition is read inside the lambda, so it is the row's position at click
                // time, not at bind time. showAbove is true when the converted gap from touchY to
                // the screen bottom is under 70; a gap converting to 50 opens the popup shifted
                // up.
                moreButton.setOnClickListener { showFavoritePopup(moreButton,
                    Favorite.sheetType, finalSheetId, sheetInstance.occurrence?.id, itemView.context.convertPixelsToDp(activity.screenHeightInPixel - touchY) < 70, adapterPosition) }
            }
        }
    }

    /**
     * Gallery sheet row (view type 1). It shows a photo count and up to three thumbnails.
     */
    inner class GalleryHolder(v: View) : SheetViewHolder(v) {
        private val dateView: TextView = v.findViewById(ViewIds.textViewGalleryDate)
        private val titleView: TextView = v.findViewById(ViewIds.textViewGalleryTitle)
        private val photoCountView: TextView = v.findViewById(ViewIds.textViewPhotoCount)
        private val photo1: SimpleDraweeView = v.findViewById(ViewIds.imageView_gallery_item1)
        private val photo2: SimpleDraweeView = v.findViewById(ViewIds.imageView_gallery_item2)
        private val photo3: SimpleDraweeView = v.findViewById(ViewIds.imageView_gallery_item3)
        private val threePointsLayout: LinearLayout = v.findViewById(ViewIds.linearlayout_3_points)
        val moreButton: ImageView = v.findViewById(ViewIds.imageView3DotsGallery)
        private val reorderButton: ImageView = v.findViewById(ViewIds.imageViewGalleryReorder)
        private val dateCreatedView: TextView = v.findViewById(ViewIds.textViewGalleryDateCreated)
        var touchY = 0f

        init {
            dateView.setTextColor(spanCount)

            touchY = 0f
            if (fragment is FavoritesFragment) {
                moreButton.visibility = View.VISIBLE
                reorderButton.visibility = View.VISIBLE
                moreButton.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        touchY = event.rawY
                    }
                    false
                }
            } else {
                moreButton.visibility = View.GONE
                reorderButton.visibility = View.GONE
            }
        }

        fun bind(sheetInstance: SheetInstance, category: Category?) {
            val sheet = sheetInstance.sheet
            bindSheetClick(sheet.identifier, categoryId ?: sheet.sourceTag, sheetInstance.occurrence?.occurrenceId)

            if (fragment is FavoritesFragment) {
                val finalSheetId = sheet.identifier
                moreButton.setOnClickListener { showFavoritePopup(moreButton,
                    Favorite.sheetType, finalSheetId, sheetInstance.occurrence?.id, itemView.context.convertPixelsToDp(activity.screenHeightInPixel - touchY) < 70, adapterPosition) }
            }
            titleView.text = sheet.subtitle
            // Copies the photo list, so the size and indexes below work on one snapshot.
            val photos = ArrayList(sheet.photos)
            bindDates(category, sheet, dateView, dateCreatedView, sheetInstance.occurrence?.occurrenceId)

            sheet.photos.isEmpty()
            // A count of 1 uses the singular string and any other count, including 0, the plural.
            // For example, 5 gives "5 " followed by the plural string.
            photoCountView.setTextOrGone(photos.size.toString() + " " + if (photos.size == 1) activity.getString(R.string.picture) else activity.getString(R.string.pictures))

            // Thumbnails follow the count. With 0 all are hidden, with 1 or 2 those are shown, and
            // with 3 all three are shown except in Favorites. There the third slot gives way to
            // the three-points layout. For example, 5 photos outside Favorites show all three plus
            // the points.
            when (photos.size) {
                1 -> {
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[0], photo1)
                    photo1.visibility = View.VISIBLE
                    photo2.visibility = View.GONE
                    photo3.visibility = View.GONE
                    threePointsLayout.visibility = View.GONE
                }
                2 -> {
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[0], photo1)
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[1], photo2)
                    photo1.visibility = View.VISIBLE
                    photo2.visibility = View.VISIBLE
                    photo3.visibility = View.GONE
                    threePointsLayout.visibility = View.GONE
                }
                3 -> {
                    threePointsLayout.visibility = View.GONE
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[0], photo1)
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[1], photo2)
                    photo1.visibility = View.VISIBLE
                    photo2.visibility = View.VISIBLE
                    if (fragment !is FavoritesFragment) {
                        ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[2], photo3)
                        photo3.visibility = View.VISIBLE
                        threePointsLayout.visibility = View.GONE
                    } else {
                        photo3.visibility = View.GONE
                        threePointsLayout.visibility = View.VISIBLE
                    }
                }
                0 -> {
                    photo1.visibility = View.GONE
                    photo2.visibility = View.GONE
                    photo3.visibility = View.GONE
                    threePointsLayout.visibility = View.GONE
                }
                else -> {
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[0], photo1)
                    ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[1], photo2)
                    threePointsLayout.visibility = View.VISIBLE
                    photo1.visibility = View.VISIBLE
                    photo2.visibility = View.VISIBLE
                    if (fragment !is FavoritesFragment) {
                        ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, photos[2], photo3)
                        photo3.visibility = View.VISIBLE
                    } else {
                        photo3.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Listing row (view type 2). It is only bound when a selected category exists, and it can add
     * products to the cart.
     */
    inner class SheetListingHolder(v: View) : SheetViewHolder(v) {
        private val dateView: TextView = v.findViewById(ViewIds.textViewSheetListingDate)
        private val titleView: TextView = v.findViewById(ViewIds.textViewSheetListingTitle)
        private val addressView: TextView = v.findViewById(ViewIds.textViewSheetListingAddress)
        private val scheduleView: TextView = v.findViewById(ViewIds.textViewSheetListingSchedule)
        private val placeView: TextView = v.findViewById(ViewIds.textViewSheetListingPlace)
        private val distanceView: TextView = v.findViewById(ViewIds.textViewSheetListingDistance)
        private val priceView: TextView = v.findViewById(ViewIds.textViewSheetListingPrice)
        private val cartPlusButton: ImageView = v.findViewById(ViewIds.imageViewSheetListingCartPlus)
        private val tagLayout: TagContainerLayout = v.findViewById(ViewIds.tagContainerLayout)
        private val dateCreatedView: TextView = v.findViewById(ViewIds.textViewSheetListingDateCreated)

        init {
            placeView.compoundDrawables[0].setColorFilter(spanCount, PorterDuff.Mode.SRC_ATOP)
            scheduleView.compoundDrawables[0].setColorFilter(spanCount, PorterDuff.Mode.SRC_ATOP)
            dateView.setTextColor(spanCount)
            priceView.setTextColor(spanCount)
        }

        fun bind(sheetInstance: SheetInstance, category: Category) {
            val sheet = sheetInstance.sheet
            // Unlike SheetHolder, there is no sourceTag fallback here, so the category passed on
            // is only the adapter's categoryId.
            bindSheetClick(sheet.identifier, categoryId, sheetInstance.occurrence?.occurrenceId)
            val showDistance = category.sortType == Category.sortByDistance
            val showAddress = category.showAddress
            titleView.text = sheet.subtitle
            bindDates(category, sheet, dateView, dateCreatedView, sheetInstance.occurrence?.occurrenceId)
            bindLocationInfo(
                showAddress,
                showDistance,
                category,
                sheet,
                scheduleView,
                placeView,
                addressView,
                distanceView, sheetInstance.occurrence?.occurrenceId)
            bindPrice(sheet, priceView)
            bindTags(sheet, tagLayout)
            // The cart button shows when either the sheet type or its button action type is
            // TYPE_PRODUCT. It is hidden otherwise so a recycled row does not keep a stale
            // listener visible.
            if (sheet.type != ContentItem.TYPE_PRODUCT && sheet.buttonActionType != ContentItem.TYPE_PRODUCT) {
                cartPlusButton.visibility = View.GONE
            } else {
                cartPlusButton.drawable.setColorFilter(spanCount, PorterDuff.Mode.SRC_ATOP)
                cartPlusButton.setOnClickListener {
                    // A product with variation types opens the product sheet dialog to pick one.
                    // Anything else is added directly with quantity 1 and an empty list.
                    if (sheet.type == ContentItem.TYPE_PRODUCT && sheet.productVariationsTypes.isNotEmpty()) {
                        val fragment =
                            ProductSheetFragment.newInstance(sheet.identifier, true)
                        fragment.show(
                            activity.supportFragmentManager,
                            "ProductFragment"
                        )
                    } else {
                        val sheetId = sheet.identifier
                        // The success callback looks the cart item up again by sheet id, and shows
                        // the added-to-cart dialog only if one is found.
                        activity.dao.cartItemRepository.addToCart(
                            sheetId,
                            1,
                            listOf(),
                            {
                                val cartItem =
                                    activity.dao.cartItemRepository.queryCartItemsForSheet(sheetId, null).findFirst()
                                if (cartItem != null) {
                                    CartTotalHelper.showAddedToCartDialog(
                                        activity,
                                        cartItem,
                                        1
                                    )
                                }
                            }, null)
                    }
                }
                cartPlusButton.visibility = View.VISIBLE
            }

            TaxonomyTagHelper.bindTags(activity, tagLayout, sheet)
        }
    }

    /**
     * Lazy formatters using the default locale. dayFormat gives a weekday, day number and short
     * month, and monthFormat gives the full month and year.
     */
    val monthFormat: SimpleDateFormat by lazy { SimpleDateFormat("MMMM yyyy") }
    val dayFormat: SimpleDateFormat by lazy { SimpleDateFormat("EEEE d MMM") }

    private val isTablet: Boolean by lazy { activity.resources.getBoolean(R.bool.isTablet) }
    /**
     * Date header row (view type 6). It is also created on demand by getHeaderView for the sticky
     * header.
     */
    inner class DateHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = v.findViewById(ViewIds.textViewTitle)
        init {
            val foregroundColor = activity.themeColor
            titleView.setTextColor(foregroundColor)
            // The background is a blend of white and the theme colour, computed once per holder.
            itemView.setBackgroundColor(ColorBlender.blendColors(Color.WHITE, foregroundColor, .8f))
        }

        fun bind(displayDate: DisplayDate) {
            // DAY headers get only their first character uppercased at 17sp, and MONTH headers are
            // fully uppercased at 15sp. Other types leave the text untouched.
            when (displayDate.dateUIType) {
                DisplayDate.DateUIType.DAY -> {
                    titleView.text = dayFormat.format(displayDate.date).replaceFirstChar { it.uppercase() }
                    titleView.textSize = 17f
                }
                DisplayDate.DateUIType.MONTH -> {
                    titleView.text = monthFormat.format(displayDate.date).uppercase()
                    titleView.textSize = 15f
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Inline category row (view type 4). Like SheetHolder, it has a Favorites-only more button and
     * reorder handle.
     */
    inner class CategoryHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = v.findViewById(ViewIds.textViewCategoryTitle)
        private val iconView: ImageView = v.findViewById(ViewIds.imageViewCategory)
        val moreButton: ImageView = v.findViewById(ViewIds.imageViewCategory3Dots)
        private val reorderButton: ImageView = v.findViewById(ViewIds.imageViewCategoryReorder)
        private val categoryImage: SimpleDraweeView = v.findViewById(ViewIds.simpleDraweeViewCategory)
        var touchY = 0f

        init {
            touchY = 0f
            if (fragment is FavoritesFragment) {
                reorderButton.visibility = View.VISIBLE
                moreButton.visibility = View.VISIBLE
                moreButton.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        touchY = event.rawY
                    }
                    false
                }
            } else {
                moreButton.visibility = View.GONE
                reorderButton.visibility = View.GONE
            }

            v.background = UiStyleHelper.createRippleDrawable(spanCount)
        }

        fun bind(category: Category) {
            // This local categoryId shadows the adapter's categoryId inside bind.
            val categoryId = category.identifier

            if (fragment is FavoritesFragment) {
                moreButton.setOnClickListener { showFavoritePopup(moreButton,
                    Favorite.categoryType, categoryId, null, itemView.context.convertPixelsToDp(activity.screenHeightInPixel - touchY) < 70, adapterPosition) }
            }

            itemView.setOnClickListener {
                OnClickManager.openCategoryById(activity, categoryId)
            }
            // A non-blank imageUri loads the downloaded category image, with category.image passed
            // along. Without one, a tinted background plus a white icon is shown instead.
            if (!category.imageUri.isNullOrBlank()) {
                iconView.visibility = View.GONE
                ImageLoaderHelper.loadImage(activity.dao.realm.queryDownload(Download.ImageRequestKind.categoryImage(), category.id, category.imageName).findFirst(), category.image, categoryImage)
            } else {
                iconView.visibility = View.VISIBLE
                // The background drawable's colour comes from spanSizes at category.color.
                categoryImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.category_image_icon_background)!!.apply { setColorFilter(spanSizes[category.color], PorterDuff.Mode.SRC_ATOP) })
                Picasso.get().load(IconHelper.getCategoryIconId(activity, category.icon)).into(iconView)
                iconView.setColorFilter(Color.WHITE)
            }
            titleView.text = category.title
        }
    }

    inner class TitleHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = v.findViewById(ViewIds.textViewTitle)

        fun bind(text: String) {
            titleView.text = text
        }
    }

    /**
     * Ad row (view type 3). Its height is fixed at creation from IconHelper.getIconSize.
     */
    private inner class AdHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val adImage: ImageView = v.findViewById(ViewIds.imageViewAd)

        init {
            (v.layoutParams as RecyclerView.LayoutParams).height = IconHelper.getIconSize(activity)
            // Re-assigning the layout params makes the view request a new layout with the changed
            // height.
            v.layoutParams = v.layoutParams
        }

        /**
         * A downloaded copy is used only if its record exists and the file is still on disk.
         * Otherwise Picasso fetches ad.imageUrl. fit() waits for the view to be measured before
         * loading.
         */
        fun bindAd(ad: Ad) {
            val realm = activity.dao.realm
            val download = realm.queryDownloadDownloaded(Download.ImageRequestKind.adImage(), ad.id.toString(), ad.imageFileName).findFirst()
            if (download != null) {
                val destinationFile = File(download.localPath)
                if (destinationFile.exists()) {
                    Picasso.get().load(destinationFile)
                        .noFade()
                        .fit()
                        .into(adImage)
                } else {
                    Picasso.get().load(ad.imageUrl)
                        .noFade()
                        .fit()
                        .into(adImage)
                }
            } else {
                Picasso.get().load(ad.imageUrl)
                    .noFade()
                    .fit()
                    .into(adImage)
            }

            val id = ad.id
            adImage.bindDebouncedClick {
                OnClickManager.openMediaById(activity, id)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
    }

    override fun onItemDismiss(position: Int) {
    }

    /**
     * Headers are exactly the DisplayDate rows, since those are the only items given type 6.
     */
    override fun isHeader(position: Int): Boolean {
        return getItemViewType(position) == 6
    }

    /**
     * Builds and binds a new header holder on each call. The item at position must be a
     * DisplayDate, or the cast throws.
     */
    override fun getHeaderView(parent: RecyclerView, position: Int): View {
        return (onCreateViewHolder(parent, 6) as DateHeaderHolder).apply {
            bind(items!![position] as DisplayDate)
        }.itemView
    }

    /**
     * Returns false without changes when items is null, an index is out of range, or either end is
     * not a sheet instance or category.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        var newFromPosition = fromPosition
        var newToPosition = toPosition

        val items = items ?: return false

        // Only the larger index is range-checked. For example, moving 2 to 3 needs at least four
        // items.
        newFromPosition = Math.min(fromPosition, toPosition)
        newToPosition = Math.max(fromPosition, toPosition)
        if (items.size > newToPosition) {
            val fromItem = items[newFromPosition]
            val toItem = items[newToPosition]

            val fromObjectType: String?
            val fromObjectId: String?
            var fromOccurrenceId: String? = null
            val toObjectType: String?
            val toObjectId: String?
            var toOccurrenceId: String? = null

            if (fromItem is SheetInstance) {
                fromObjectType = Favorite.sheetType
                fromObjectId = fromItem.sheet.identifier
                fromOccurrenceId = fromItem.occurrence?.occurrenceId
            } else if (fromItem is Category) {
                fromObjectType = Favorite.categoryType
                fromObjectId = fromItem.identifier
            } else {
                return false
            }

            if (toItem is SheetInstance) {
                toObjectType = Favorite.sheetType
                toObjectId = toItem.sheet.identifier
                toOccurrenceId = toItem.occurrence?.occurrenceId
            } else if (toItem is Category) {
                toObjectType = Favorite.categoryType
                toObjectId = toItem.identifier
            } else {
                return false
            }

            if (fromObjectType != null && fromObjectId != null && toObjectType != null && toObjectId != null) {
                // Collections.swap needs a list that supports set, so the list given to setItems
                // must be mutable for reordering to work.
                Collections.swap(items, fromPosition, toPosition)
                notifyItemMoved(fromPosition, toPosition)
                // The visible swap is mirrored in stored favorites, with occurrence ids so each
                // occurrence of a sheet keeps its own order.
                activity.dao.favoriteQueries.swapFavorites(fromObjectType, fromObjectId, fromOccurrenceId, toObjectType, toObjectId, toOccurrenceId)
                return true
            }
        }

        return false
    }

    /**
     * Each view type inflates its own layout. Types 5 and 6 share holder_title but use different
     * holders. Unknown types throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> SheetHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet, parent, false))
            1 -> GalleryHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_gallery, parent, false))
            2 -> SheetListingHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet_listing, parent, false))
            3 -> AdHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_ad, parent, false))
            4 -> CategoryHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_inline, parent, false))
            5 -> TitleHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_title, parent, false))
            6 -> DateHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_title, parent, false))
            7 -> UnavailableHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_content_no_longer_available, parent, false))
            else -> throw IllegalStateException()
        }
    }

    /**
     * Returns quietly if items was cleared after the view asked for a bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val items = this.items ?: return
        val item = items[position]

        // Invalid realm objects are hidden, except sheet instances whose sheet is still valid
        if (item is RealmObject && !item.isValid &&
            !(item is SheetInstance && item.sheet.isValid)) {
            holder.itemView.visibility = View.GONE
            return
        }

        // Visibility is reset to VISIBLE because a recycled holder may have been hidden by the
        // check above.
        holder.itemView.visibility = View.VISIBLE
        if (holder is SheetHolder) {
            val sheetInstance = items[position] as SheetInstance
            val sheetViewHolder = holder as SheetHolder
            // Falls back to the category named by the sheet's sourceTag when no category is
            // selected. This keeps category display flags for mixed lists such as Favorites.
            val category = getSelectedCategory() ?: sheetInstance.sheet
                .sourceTag?.let { activity.dao.categoryRepository.queryById(it).findFirst() }
            sheetViewHolder.bind(sheetInstance, category)
        } else if (holder is GalleryHolder) {
            val sheetInstance = items[position] as SheetInstance
            val galleryViewHolder = holder as GalleryHolder
            val category = getSelectedCategory() ?: sheetInstance.sheet
                .sourceTag?.let { activity.dao.categoryRepository.queryById(it).findFirst() }
            galleryViewHolder.bind(sheetInstance, category)
        } else if (holder is SheetListingHolder) {
            val sheetInstance = items[position] as SheetInstance
            val listingViewHolder = holder as SheetListingHolder
            // Listing rows are left unbound if the category disappeared, since their bind requires
            // a non-null category.
            val category = getSelectedCategory()
            if (category != null) {
                listingViewHolder.bind(sheetInstance, category)
            }
        } else if (holder is AdHolder) {
            val adViewHolder = holder as AdHolder
            adViewHolder.bindAd(items[position] as Ad)
        } else if (holder is CategoryHolder) {
            val categoryViewHolder = holder as CategoryHolder
            categoryViewHolder.bind(items[position] as Category)
        } else if (holder is TitleHolder) {
            val titleViewHolder = holder as TitleHolder
            titleViewHolder.bind(items[position] as String)
        } else if (holder is DateHeaderHolder) {
            val dateHeaderHolder = holder as DateHeaderHolder
            dateHeaderHolder.bind(items[position] as DisplayDate)
        }
    }

    /**
     * Shows a one-action popup that removes a favorite. showAbove shifts it up by 85dp so it stays
     * on screen for rows near the bottom.
     */
    fun showFavoritePopup(v: View, type: String, typeId: String, parentId: String?, showAbove: Boolean, position: Int) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflate the custom layout/view
        val customView = inflater.inflate(R.layout.contextual_dialog, null, false)

        val textView = customView.findViewById<TextView>(R.id.textViewDeleteMessage)
        textView.text = activity.getString(R.string.remove_from_my_list_of_favorite)
        textView.compoundDrawables[0]?.setColorFilter(
            ContextCompat.getColor(
                activity,
                R.color.beauty_red
            ), PorterDuff.Mode.SRC_ATOP)

        val mPopupWindow = PopupWindow(
            customView, // Custom view to show in popup window
            ViewGroup.LayoutParams.WRAP_CONTENT, // Width of popup window
            ViewGroup.LayoutParams.WRAP_CONTENT// Window height
        )

        textView.setOnClickListener {
            // Removes the row from a copy, so the list object passed to setItems is not modified.
            // The position is bounds-checked first.
            val mutableList = items?.toMutableList() ?: mutableListOf()
            if (position < mutableList.size) {
                mutableList.removeAt(position)
                updateItems(mutableList)
                notifyItemRemoved(position)
            }

            // Removes the favorite from storage after the row is gone. The callback reschedules
            // favorite notifications.
            activity.dao.favoriteQueries.toggleFavorite(type, typeId, false, parentId) { dao, appId ->
                NotificationHelper.rescheduleFavorites(activity, dao, appId)
            }
            mPopupWindow.dismiss()
            Toast.makeText(activity, activity.getString(R.string.removed_from_your_favorites_list), Toast.LENGTH_SHORT).show()
        }

        // Set an elevation for the popup window
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.elevation = 10.0f
        }

        // On API 22 and below the popup gets an explicit white background with a gray 1dp border.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            gd.setColor(Color.WHITE)
            gd.setStroke(activity.convertDpToPixel(1f).toInt(), ContextCompat.getColor(activity, R.color.beauty_gray))

            customView.background = gd
            mPopupWindow.setBackgroundDrawable(gd)
        }

        // Focusable plus outside-touchable lets a tap outside dismiss the popup.
        mPopupWindow.isFocusable = true
        mPopupWindow.isOutsideTouchable = true


        mPopupWindow.showAsDropDown(v, 0, if(showAbove) -activity.convertDpToPixel(85f).toInt() else 0)
    }

    /**
     * Every position reports section 0.
     */
    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    /**
     * Returns the first position recorded for the section, or 0 when no index was built.
     */
    override fun getPositionForSection(section: Int): Int {
        return sectionPositions?.get(section) ?: 0
    }

    /**
     * Side effects come first: it updates sectionPositions and notifies sectionsListener on every
     * return path. Callers must call it before getPositionForSection.
     */
    override fun getSections(): Array<String>? {
        val category = getSelectedCategory()
        // An index needs a title-sorted category and more than 30 rows. For example, 30 rows
        // returns null.
        if (category == null || category.sortType != Category.titleSort || itemCount <= 30) {
            sectionsListener?.invoke(false)
            sectionPositions = null
            return null
        }

        val sections = ArrayList<String>()
        val positions = ArrayList<Int>()
        // Sections are first uppercase letters in list order, not sorted. Each letter keeps the
        // position where it first appears, and invalid or untitled sheets are skipped.
        for (i in 0 until itemCount) {
            val item = items!![i]
            if (item is SheetInstance && item.sheet.isValid && item.sheet.subtitle.isNotEmpty()) {
                val section = item.sheet.subtitle[0].uppercaseChar().toString()
                if (!sections.contains(section)) {
                    sections.add(section)
                    positions.add(i)
                }
            }
        }

        // Fewer than five distinct letters cancels the index. For example, 40 titles starting only
        // with A to D give four sections and return null.
        if (positions.size < 5) {
            sectionPositions = null
            sectionsListener?.invoke(false)
            return null
        } else {
            sectionsListener?.invoke(true)
            sectionPositions = positions
            return sections.toTypedArray()
        }
    }
}
