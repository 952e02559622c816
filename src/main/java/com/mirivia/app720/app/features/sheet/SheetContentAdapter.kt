/*
 * Shows one content sheet as a vertical RecyclerView of mixed items, such as HTML bodies, headers,
 * section links, contact rows, files, nested sheet and occurrence carousels, and a small map.
 * setItems stores the list and rebinds everything. getItemViewType turns each item's class into a
 * number, onCreateViewHolder inflates a layout for that number, and onBindViewHolder casts the
 * item back and binds it, wiring clicks to OnClickManager and the email and phone helpers. The
 * same adapter acts as the DividerProvider, choosing drawables from positions and the grouped
 * flag. currentSheet and expanded are read when rows are created, bound or clicked, so they must
 * be set before those moments.
 */
package com.mirivia.app720.app.features.sheet

import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.ViewCompat

import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.HtmlSanitizer
import com.mirivia.app720.helper.PhoneCallHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.model.MessageBody as BodySheetInfo
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util2.getCoordinates
import com.mirivia.app720.util2.getLatLng
import com.mirivia.app720.tools.IntentUtils as EmailHelper
import com.mirivia.app720.util2.fixHtmlTags
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

import app.content.model.ContentItem
import app.content.model.DataSource
import app.content.model.Address as SheetAddress
import app.content.model.FileItem as SheetFile
import app.content.model.Mail as SheetMail
import app.content.model.SheetOccurrence
import app.content.model.Phone as SheetPhone
import app.content.model.SheetRelation as SheetWebsite
import app.content.model.TechSheetSection

import java.util.Date
import java.util.Locale

import org.sufficientlysecure.htmltextview.HtmlTextView
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter

import com.mirivia.app720.app.features.sheet.OtherSheetAdapter as SheetContentSheetsAdapter
import com.mirivia.app720.app.features.sheet.SheetOccurrenceAdapter as OccurrencesAdapter

/**
 * accentColor tints the ripple backgrounds, the value text and the map button. sheetId and
 * clientData are passed into the section, website and location click actions, and title goes to
 * the location screen.
 */
class SheetContentAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val accentColor: Int,
    val sheetId: String,
    val clientData: String?,
    val title: String?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), DividerProvider {

    /**
     * Stays null until setItems is called, and then the count is zero. Each element must be one of
     * the classes matched in getItemViewType, because any other object throws when the list is
     * laid out.
     */
    private var items: List<Any>? = null

    /**
     * Read in three places: its source when a body is bound, its validity when a file row is
     * clicked, and its subtitle once when an occurrences holder is created. A later change reaches
     * only the first two.
     */
    var currentSheet: ContentItem? = null
    /**
     * Only getLastDivider reads this; it picks between the sheet-end drawable and the plain grey
     * one.
     */
    private var grouped: Boolean = false
    /**
     * Passed to openUrl when a website row is clicked, so a change applies on the next click
     * without a rebind.
     */
    var expanded = false

    /**
     * Each drawable is loaded on first use and then kept for the adapter's life; the !! throws if
     * ContextCompat returns null for the resource.
     */
    private val dividerDrawable by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_grey_medium_dark_1px)!! }
    private val dividerMarginDrawable by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_margin_start_1px)!! }
    private val sheetEndDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_sheet_end2)!! }
    private val phoneIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_phone)!! }
    private val emailIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_email)!! }
    private val websiteIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_website)!! }
    private val fileIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_file)!! }
    private val nearMeIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.ic_near_me_black_24dp)!! }

    /**
     * Item for the map row: the points to mark and the action run by the show-map button.
     */
    class MapAddresses(
        val addresses: List<LatLng>,
        val onMapClick: () -> Unit
    )

    /**
     * Item for one occurrences row; the key holds a start date and an optional end date, and the
     * value holds the occurrences shown for that span.
     */
    class OccurrencesGrouped(
        val entry: Map.Entry<Pair<Date, Date?>, List<SheetOccurrence>>
    )

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so every visible row is rebound and
     * no item animations run.
     */
    fun setItems(
        items: List<Any>?,
        grouped: Boolean
    ) {
        this.items = items
        this.grouped = grouped

        notifyDataSetChanged()
    }

    /**
     * Returns the inset margin drawable only for two exact argument pairs, previous 9 with current
     * 8 and previous 2 with current 3. For example, previous 2 and current 3 gives the margin
     * divider, but previous 3 and current 2 falls through to the full-width grey divider.
     */
    override fun getDividerAbove(bindingAdapterPosition: Int, previousItemPosition: Int): Drawable {
        if (previousItemPosition == 9 && bindingAdapterPosition == 8 ||
            previousItemPosition == 2 && bindingAdapterPosition == 3
        ) {
            return dividerMarginDrawable
        }
        return dividerDrawable
    }

    /**
     * Every divider inside a group uses the inset drawable, whatever the position.
     */
    override fun getDividerWithinGroup(bindingAdapterPosition: Int) = dividerMarginDrawable

    /**
     * Only position 1 gets a leading divider; every other position returns null.
     */
    override fun getFirstDivider(bindingAdapterPosition: Int) =
        if (bindingAdapterPosition == 1) dividerDrawable else null

    /**
     * Depends only on the grouped flag from setItems; the position is ignored.
     */
    override fun getLastDivider(bindingAdapterPosition: Int) =
        if (grouped) {
            sheetEndDivider
        } else {
            dividerDrawable
        }

    override fun getItemCount() = items?.size ?: 0

    // View types: 1 address, 2 website, 3 file, 6 sheets, 7 header, 8 mail, 9 phone,
    // 10 section, 12 body, 14 occurrences, 15 map
    override fun getItemViewType(position: Int): Int {
        // A null list makes get yield null, which hits the else branch, so this must be called
        // only for positions below getItemCount.
        return when (items?.get(position)) {
            is MapAddresses -> 15
            is SheetAddress -> 1
            is SheetFile -> 3
            is BodySheetInfo -> 12
            is SheetFragment.SectionHeader -> 7
            is SheetMail -> 8
            is SheetPhone -> 9
            is SheetFragment.SheetSection -> 6
            is SheetWebsite -> 2
            is TechSheetSection -> 10
            is OccurrencesGrouped -> 14
            else -> {
                // Any item class not listed above ends here and throws.
                throw IllegalStateException()
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Guards against a stale position after the list shrank or became null; the holder then
        // keeps whatever it showed before.
        if ((items?.size ?: 0) <= position) return
        when (holder) {
            is BodyViewHolder -> holder.bind((items!![position] as BodySheetInfo).body)
            is HeaderViewHolder -> holder.bind((items!![position] as SheetFragment.SectionHeader).title)
            is SectionViewHolder -> {
                val section = items!![position] as TechSheetSection
                holder.bind(section)
                holder.itemView.setOnClickListener {
                    // Opens the sheet pager at the section's own position value, not at this
                    // adapter position.
                    OnClickManager.openSheetPager(
                        activity,
                        sheetId,
                        clientData,
                        section.position
                    )
                }
            }
            is GenericViewHolder -> {
                // Five item classes share GenericViewHolder, so the view type is worked out again
                // here to choose the cast and the click action.
                when (getItemViewType(position)) {
                    1 -> {
                        val address = items!![position] as SheetAddress

                        // Prefers the full address and falls back to the coordinates string; when
                        // both are null, the row shows an empty value.
                        val address2 = address.getFullAddress(true) ?: address.getCoordinates(
                            holder.itemView.context
                        )

                        holder.bind(address.getTitle(), address2 ?: "", nearMeIcon, true)
                        holder.itemView.setOnClickListener {
                            // A click does nothing when the address has no LatLng.
                            address.getLatLng()?.let { location ->
                                OnClickManager.instance.openSheetLocation(
                                    activity,
                                    sheetId,
                                    title,
                                    location
                                )
                            }
                        }
                    }
                    2 -> {
                        val relation = items!![position] as SheetWebsite

                        // A blank label falls back to the URL, and the header line is passed as
                        // null, so this text goes into the value line.
                        val header = relation.label.takeIf { it.isNotBlank() } ?: relation.url
                        holder.bind(
                            null,
                            header ?: "",
                            websiteIcon,
                            true
                        )
                        holder.itemView.setOnClickListener {
                            // With clientData "abc", a relation URL ending in "page" opens as
                            // "page?client_data=abc"; the value is appended as it is.
                            val suffix =
                                if (clientData != null) "?client_data=$clientData" else ""
                            OnClickManager.instance.openUrl(
                                activity,
                                relation.url + suffix,
                                relation.label,
                                false,
                                expanded
                            )
                        }
                    }
                    3 -> {
                        val file = items!![position] as SheetFile

                        holder.bind(
                            null,
                            file.name,
                            fileIcon,
                            true
                        )
                        holder.itemView.setOnClickListener {
                            // The click is ignored unless the current sheet reports itself valid
                            // and the file has a non-blank URL; currentSheet is read at click
                            // time.
                            if (currentSheet?.isValid == true && file.url.isNotBlank()) {
                                OnClickManager.instance.openSheetFile(
                                    activity,
                                    currentSheet!!,
                                    file
                                )
                            }
                        }
                    }
                    8 -> {
                        val mail = items!![position] as SheetMail
                        holder.bind(
                            mail.label,
                            mail.value,
                            emailIcon,
                            true
                        )
                        holder.itemView.setOnClickListener {
                            if (mail.value.isNotBlank()) {
                                // Only the address is filled; subject and body are passed as empty
                                // strings.
                                EmailHelper.sendEmail(
                                    activity,
                                    mail.value,
                                    "",
                                    ""
                                )
                            }
                        }
                    }
                    9 -> {
                        val phone = items!![position] as SheetPhone
                        holder.bind(
                            phone.label,
                            phone.value,
                            phoneIcon,
                            true
                        )
                        holder.itemView.setOnClickListener {
                            // A blank number makes the click do nothing.
                            if (phone.value.isNotBlank()) {
                                PhoneCallHelper.callPhone(
                                    activity,
                                    phone.value
                                )
                            }
                        }
                    }
                }
            }
            is SheetsViewHolder -> {
                holder.bind((items!![position] as SheetFragment.SheetSection))
            }
            is OccurrencesViewHolder -> {
                holder.bind(items!![position] as OccurrencesGrouped)
            }
            is MapViewHolder -> {
                holder.bind(items!![position] as MapAddresses)
            }
        }
    }

    /**
     * The numbers here must match those returned by getItemViewType; an unmatched number throws.
     * Each layout is inflated with attachToRoot false, because the RecyclerView adds the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1,
            3,
            8,
            9,
            2 -> GenericViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_generic_image_title_value,
                    parent,
                    false
                )
            )
            12 -> BodyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_body,
                    parent,
                    false
                )
            )
            10 -> SectionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_section,
                    parent,
                    false
                )
            )
            7 -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_header_title,
                    parent,
                    false
                )
            )
            6 -> SheetsViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_sheets,
                    parent,
                    false
                )
            )
            14 -> OccurrencesViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_occurrence,
                    parent,
                    false
                )
            )
            15 -> MapViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_map_v2,
                    parent,
                    false
                )
            )
            else -> {
                throw IllegalStateException()
            }
        }
    }

    /**
     * The header layout's root must be a TextView, or the cast throws.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(headerTitle: String) {
            (itemView as TextView).text = headerTitle
        }
    }

    /**
     * The ripple is built once per holder from accentColor, so recycled rows keep it without
     * rebuilding.
     */
    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.background = UiStyleHelper.createRippleDrawable(accentColor)
        }

        fun bind(section: TechSheetSection) {
            (itemView as TextView).text = section.title
        }
    }

    /**
     * Each holder owns its nested adapter; bind only swaps the occurrences it shows.
     */
    inner class OccurrencesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dateTitle: TextView = itemView.findViewById(R.id.textViewOccurrencesDatesTitle)
        private val occurrencesRecycler: RecyclerView =
            itemView.findViewById(R.id.recyclerViewOccurrences)

        init {
            // Captured once at creation, so holders made before currentSheet is set use an empty
            // subtitle.
            val locationTitle = currentSheet?.subtitle ?: ""
            occurrencesRecycler.adapter =
                OccurrencesAdapter(
                        activity,
                        fragment,
                        activity.themeColor,
                        locationTitle,
                        sheetId
                )
            // Turns off nested scrolling for the inner list so it does not take part in nested
            // scrolling with the outer sheet list.
            ViewCompat.setNestedScrollingEnabled(occurrencesRecycler, false)

            // The first item gets the border on its left and half a gap on its right, the last
            // item the reverse, and middle items half a gap on each side, so neighbours sit one
            // full gap apart. With a gap of 16 and a border of 24: first 24/8, middle 8/8, last
            // 8/24. A single item takes the first branch and so gets 24/8.
            occurrencesRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
                private val spaceBetween =
                    activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
                private val spaceBorder =
                    activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)

                    val position = parent.getChildAdapterPosition(view)
                    // A child that is being removed has no adapter position, so it gets no
                    // offsets.
                    if (position == RecyclerView.NO_POSITION) return
                    val itemCount = parent.adapter!!.itemCount

                    if (position == 0) {
                        outRect.left = spaceBorder
                        outRect.right = spaceBetween / 2
                    } else if (position == itemCount - 1) {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceBorder
                    } else {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceBetween / 2
                    }
                }
            })
        }

        fun bind(occurrenceGrouped: OccurrencesGrouped) {
            val entry = occurrenceGrouped.entry
            val dates = entry.key

            // A single date uses the long format; a range uses the medium format for both ends,
            // joined by " - ". Both are uppercased in the default locale.
            dateTitle.text = if (dates.second == null) {
                activity.longDateFormat.format(dates.first).uppercase(Locale.getDefault())
            } else {
                "${activity.mediumDateFormat.format(dates.first).uppercase(Locale.getDefault())} - " +
                        activity.mediumDateFormat.format(dates.second).uppercase(Locale.getDefault())
            }

            (occurrencesRecycler.adapter as OccurrencesAdapter).setOccurrences(
                entry.value
            )
        }
    }

    inner class GenericViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The row's views are looked up once per holder through the ids in ViewIds.
         */
        private val imageView: ImageView = itemView.findViewById(ViewIds.imageViewGeneric)
        private val headerView: TextView = itemView.findViewById(ViewIds.textViewGenericHeader)
        private val valueView: TextView = itemView.findViewById(ViewIds.textViewGenericValue)

        init {
            itemView.background = UiStyleHelper.createRippleDrawable(accentColor)
            // The value line always uses the accent colour, while the header keeps its layout
            // colour.
            valueView.setTextColor(accentColor)
        }

        fun bind(
            header: String?,
            value: String?,
            drawable: Drawable,
            enabled: Boolean
        ) {
            // Every call in this adapter passes true.
            itemView.isEnabled = enabled

            headerView.setTextOrGone(header)
            valueView.setTextOrGone(value)

            imageView.setImageDrawable(drawable)
        }
    }

    inner class BodyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The body layout's root must itself be an HtmlTextView.
         */
        private val bodyView: HtmlTextView = itemView as HtmlTextView

        init {
            // A line-height multiplier of 1.2 with no extra fixed spacing.
            bodyView.setLineSpacing(0f, 1.2f)
        }

        fun bind(body: String) {
            // Tags are normalised first; HtmlSanitizer then runs only when the current sheet's
            // source matches the one constant checked here.
            var bodyHtml = body.fixHtmlTags()
            if (currentSheet?.source == DataSource.SOURCE_IMIO) {
                try {
                    bodyHtml = HtmlSanitizer.sanitize(bodyHtml)
                } catch (_: Exception) {
                }
            }
            // The library's HTTP image getter, bound to this view, loads images referenced by the
            // HTML.
            bodyView.setHtml(bodyHtml, HtmlHttpImageGetter(bodyView))
        }
    }

    inner class SheetsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val sheetsRecycler: RecyclerView = itemView.findViewById(ViewIds.recyclerViewSheets)

        init {
            val spaceBetween =
                activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
            val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()
            // Sets how many cards should fit the width: three on tablets, two and a half
            // elsewhere.
            val cardsFits = if (activity.resources.getBoolean(R.bool.isTablet)) 3f else 2.5f

            val point = Point()
            activity.windowManager.defaultDisplay.getSize(point)
            // The card width is worked out once per holder. On a 1080 px wide phone with a border
            // of 24 and a gap of 16: 1080 - 48 - 16 * 1.5 = 1008, and 1008 / 3.0 = 336 px. A
            // tablet of the same width gives (1080 - 48 - 32) / 3.5, which truncates to 285.
            val giveScreen = point.x - spaceBorder * 2 - spaceBetween * (cardsFits - 1)
            val cardWidth = (giveScreen / (cardsFits + 0.5f)).toInt()

            sheetsRecycler.adapter =
                SheetContentSheetsAdapter(
                    activity,
                    cardWidth
                )

            ViewCompat.setNestedScrollingEnabled(sheetsRecycler, false)
            // Same edge and gap rule as in the occurrences carousel.
            sheetsRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    val itemCount = parent.adapter!!.itemCount

                    if (position == 0) {
                        outRect.left = spaceBorder
                        outRect.right = spaceBetween / 2
                    } else if (position == itemCount - 1) {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceBorder
                    } else {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceBetween / 2
                    }
                }
            })
        }

        /**
         * The category id is passed only for non-suggestion sections; suggestions always get null.
         */
        fun bind(sheetsListContentSheet: SheetFragment.SheetSection) {
            (sheetsRecycler.adapter as SheetContentSheetsAdapter).setSheets(
                sheetsListContentSheet.sheets,
                if (!sheetsListContentSheet.isSuggestions) sheetsListContentSheet.category?.id else null
            )
        }
    }

    /**
     * The GoogleMap arrives asynchronously, so bind and onMapReady both call updateMarkers, and
     * whichever runs last with both the map and the addresses present draws the markers. Before
     * the map is ready, updateMarkers does nothing.
     */
    inner class MapViewHolder(private val view: View) : RecyclerView.ViewHolder(view), OnMapReadyCallback {
        val mapView = view.findViewById<MapView>(R.id.lite_listrow_map)
        var map: GoogleMap? = null
            private set

        private val showMapButton = view.findViewById<ImageView>(R.id.imageViewShowMapScreen)

        private fun updateMarkers() {
            map?.let { map ->
                val addresses = mapView.tag as? List<*> ?: return

                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                // Each bind draws the markers again, so the ones of an earlier bind are removed.
                map.clear()
                addresses.forEach { location ->
                    val latLng = location as LatLng
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    map.addMarker(markerOptions)
                }

                // One point centres the camera at zoom 15. Any other count fits the camera to
                // bounds around all points, with 150 px padding, after layout.
                if (addresses.size == 1) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(addresses[0] as LatLng, 15f))
                    mapView?.visibility = View.VISIBLE
                } else {
                    val builder = LatLngBounds.Builder()
                    addresses.forEach { location ->
                        val latLng = location as LatLng
                        builder.include(latLng)
                    }

                    // Bounds can only be applied once the map has been laid out
                    itemView.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                try {
                                    // Removed first so that the camera move runs at most once per
                                    // registration. If building the bounds or moving the camera
                                    // throws, the catch leaves the visibility as it was.
                                    itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    map.moveCamera(
                                        CameraUpdateFactory.newLatLngBounds(
                                            builder.build(),
                                            150
                                        )
                                    )
                                    mapView?.visibility = View.VISIBLE
                                } catch (_: Exception) {
                                }
                            }
                        })
                }
            }
        }

        /**
         * Each bind replaces the button's click action with the new item's callback, stores this
         * holder in the view's tag and stores the points in the map's tag before the markers are
         * redrawn.
         */
        fun bind(mapAddresses: MapAddresses) {
            showMapButton.setOnClickListener {
                mapAddresses.onMapClick.invoke()
            }
            view.tag = this
            mapView.tag = mapAddresses.addresses

            updateMarkers()
        }

        init {
            // The button's background is tinted with the accent colour and its icon is drawn white
            // on top.
            showMapButton.background.setColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_ATOP
            )
            showMapButton.setColorFilter(
                Color.WHITE,
                PorterDuff.Mode.SRC_ATOP
            )
            // The map is created without saved state and is not clickable, so opening the full map
            // goes through the button; getMapAsync later calls onMapReady on this holder.
            if (mapView != null) {
                mapView.isClickable = false
                mapView.onCreate(null)
                mapView.getMapAsync(this)
            }
        }

        override fun onMapReady(googleMap: GoogleMap) {
            if (googleMap != null) {
                // Initialises the Maps SDK, hides the map toolbar and sets an empty map-click
                // listener, so a tap on the map runs no action of its own.
                MapsInitializer.initialize(activity.applicationContext)
                googleMap.uiSettings.setMapToolbarEnabled(false)
                googleMap.setOnMapClickListener { }
                // Markers are drawn now for any addresses that were bound before the map was
                // ready.
                map = googleMap;
                updateMarkers();
            }
        }
    }
}
