/*
 * Flattens several optional data sources into one mixed list and shows each entry with its own row
 * type on the wall screen. Each setter stores its value in a field. rebuildItems then assembles
 * items in a fixed order, gated by appPreferences flags, and refreshes the whole list.
 * getItemViewType maps each element's runtime class to a type constant, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder casts the element back. The favorites,
 * sheets-agenda and menu setters can patch their existing element in place and refresh only that
 * position. The holders are inner classes that share the adapter's activity, fragment, itemWidth,
 * colors and categoriesStyle. Nothing is listed until setCategories has been called at least once.
 */
package com.mirivia.app720.app.features.wall

import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.categories.CategoryClickListener
import com.mirivia.app720.app.features.categories.CategoryImageViewHolder
import com.mirivia.app720.app.features.categories.CategoryViewHolder
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.home.TabPagerAdapter
import com.mirivia.app720.app.features.messages.MessageViewHolder
import com.mirivia.app720.features.fix.ViewPagerFixed
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.model.ItemList as Favorites
import com.mirivia.app720.model.CategoryPair as MenuInsideOutside
import com.mirivia.app720.model.SheetList as SheetsAgenda
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import com.squareup.picasso.Picasso
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.Download
import app.content.model.Message
import app.download.queryDownload

class WallAdapter(
        val activity: AppActivity,
        val fragment: WallFragment,
        val onCategoryClickListener: CategoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by getItemViewType and consumed by onCreateViewHolder. A Category
     * maps to one of two types depending on whether its imageUri is blank, and a Message maps to
     * one of two depending on its type.
     */
    companion object {
        private const val TYPE_CATEGORY = 0
        private const val TYPE_CATEGORY_IMAGE = 1
        private const val TYPE_MESSAGE = 2
        private const val TYPE_MESSAGE_TITLE = 3
        private const val TYPE_MENU = 4
        private const val TYPE_LOG = 5
        private const val TYPE_FAVORITES = 6
        private const val TYPE_SHEETS_AGENDA = 7
    }

    /**
     * While this is null, rebuildItems does nothing, so values passed to the other setters are
     * only stored until categories arrive.
     */
    private var categories: List<Category>? = null
    private var messages: List<Message>? = null

    private var menuInsideOutside: MenuInsideOutside? = null

    private var favorites: Favorites? = null
    private var sheetsAgenda: SheetsAgenda? = null

    /**
     * Default style used until setCategories supplies one; it is also passed to the nested
     * favorites adapter.
     */
    private var categoriesStyle = BusinessProfile.filledStyles

    /**
     * Indexed by category.color when a log row draws a category without an image.
     */
    val categoryColors = ColorParser.parseColors(activity.appPreferences)
    /**
     * Resolved on first use, which is the first log row bound, so creating the adapter does not
     * look up these colors.
     */
    val beautyGreenColor by lazy { ContextCompat.getColor(activity, R.color.beauty_green) }
    val orangeClosedColor by lazy { ContextCompat.getColor(activity, R.color.orange_closed) }

    /**
     * The flattened rows. It is null before the first rebuild and after clear; the binding methods
     * dereference it with !!, which relies on getItemCount returning 0 in that state.
     */
    var items: List<Any>? = null
        private set

    /**
     * Card width in pixels, shared with the nested favorites and agenda adapters so their cards
     * match the wall grid columns.
     */
    val itemWidth: Int

    init {
        val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
        val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()
        // Phones use 2 columns and tablets 4, following the isTablet resource flag.
        val columnCount = if (activity.resources.getBoolean(R.bool.isTablet)) 4 else 2
        // Read once at construction, so itemWidth reflects the display width at that moment.
        val size = Point().also { activity.windowManager.defaultDisplay.getSize(it) }
        // Example: width 1080, border 16, gap 8, 2 columns gives (1080 - 32 - 8) / 2 = 520. With 4
        // columns it gives (1080 - 32 - 24) / 4 = 256. Integer division drops any remainder.
        itemWidth = (size.x - spaceBorder * 2 - spaceBetween * (columnCount - 1)) / columnCount
    }

    fun getCategories() = categories

    /**
     * This is the only call that makes categories non-null, so it unlocks every later rebuild.
     */
    fun setCategories(categories: List<Category>, categoriesStyle: String) {
        this.categories = categories
        this.categoriesStyle = categoriesStyle
        rebuildItems()
    }

    /**
     * The order is: menu, categories, favorites (only if isPickup), sheets agenda (only if
     * isSearchable), then a news heading followed by messages (only if isOpen). Example: menu set,
     * 3 categories, favorites set with isPickup true, isSearchable false, isOpen true and 2
     * messages gives 8 rows, with favorites at index 4 and the heading at 5.
     */
    private fun rebuildItems() {
        if (categories != null) {
            val all = mutableListOf<Any>()
            menuInsideOutside?.let { all += it }
            categories?.let { all.addAll(it) }
            if (activity.appPreferences.isPickup) favorites?.let { all += it }
            if (activity.appPreferences.isSearchable) sheetsAgenda?.let { all += it }
            // The heading string is added only together with a non-empty message list, so the
            // title row never appears alone.
            if (activity.appPreferences.isOpen) messages?.takeIf { it.isNotEmpty() }?.also {
                all += activity.getString(R.string.news)
                all.addAll(it)
            }
            items = all
            // A full refresh, because any row may have moved after the flags or optional sections
            // changed.
            notifyDataSetChanged()
        }
    }

    /**
     * When a message or log row comes on screen while the fragment reports unread notifications
     * and a negative appBarOffset, followed messages are marked seen. This can run on every such
     * attach while the conditions hold.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (fragment.notificationCount > 0 && (holder is MessageViewHolder || holder is LogHolder) && fragment.appBarOffset < 0) {
            activity.dao.messageQueries.markFollowedMessagesSeen()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * If a favorites row already exists and the new value is non-null, its items are copied into
     * the existing element and only that position is redrawn. Otherwise a full rebuild adds or
     * removes the row.
     */
    fun setFavorites(favorites: Favorites?) {
        this.favorites = favorites
        val i = items?.indexOfFirst { it is Favorites }
        if (favorites == null || i == null || i == -1) {
            rebuildItems()
        } else {
            // i is non-null only when items was non-null, so the !! here matches the check above.
            val value = items!![i] as Favorites
            value.items = favorites.items
            notifyItemChanged(i)
        }
    }

    /**
     * The menu element is looked for only at index 0, because rebuildItems always puts it first.
     */
    fun setMenuInsideOutside(menuInsideOutside: MenuInsideOutside?) {
        this.menuInsideOutside = menuInsideOutside
        val value = items?.firstOrNull() as? MenuInsideOutside
        if (menuInsideOutside == null || value == null) {
            rebuildItems()
        } else {
            value.categoryInside = menuInsideOutside.categoryInside
            value.categoryOutside = menuInsideOutside.categoryOutside
            notifyItemChanged(0)
        }
    }

    /**
     * Messages always trigger a full rebuild, since both the heading and the message count can
     * change.
     */
    fun setMessages(messages: List<Message>) {
        this.messages = messages
        rebuildItems()
    }

    /**
     * Follows the same in-place-or-rebuild rule as setFavorites, this time for the sheets agenda
     * row.
     */
    fun setSheetsAgenda(sheetsAgenda: SheetsAgenda?) {
        this.sheetsAgenda = sheetsAgenda
        val i = items?.indexOfFirst { it is SheetsAgenda }
        if (sheetsAgenda == null || i == null || i == -1) {
            rebuildItems()
        } else {
            val value = items!![i] as SheetsAgenda
            value.sheets = sheetsAgenda.sheets
            notifyItemChanged(i)
        }
    }

    /**
     * Resets every source and the item list, so getItemCount becomes 0. Later setters store values
     * without showing them until setCategories is called again.
     */
    fun clear() {
        categories = null
        messages = null
        menuInsideOutside = null
        menuInsideOutside = null
        favorites = null
        sheetsAgenda = null
        items = null
        notifyDataSetChanged()
    }

    override fun getItemCount() = items?.size ?: 0

    /**
     * Element classes are the only key for the row type. Any element that is not listed throws, so
     * rebuildItems must add only these kinds.
     */
    override fun getItemViewType(position: Int) = when (val item = items!![position]) {
        is Category -> if (item.imageUri.isBlank()) TYPE_CATEGORY else TYPE_CATEGORY_IMAGE
        is Message -> if (item.type == Message.typeNotification) TYPE_MESSAGE else TYPE_LOG
        is String -> TYPE_MESSAGE_TITLE
        is MenuInsideOutside -> TYPE_MENU
        is Favorites -> TYPE_FAVORITES
        is SheetsAgenda -> TYPE_SHEETS_AGENDA
        else -> throw IllegalStateException()
    }

    /**
     * The first matching holder class wins. Any holder class not listed is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is CategoryImageViewHolder -> holder.bind(items!![position] as Category)
        is CategoryViewHolder -> holder.bind(items!![position] as Category, categoriesStyle)
        is MessageViewHolder -> holder.bind(items!![position] as Message)
        is MessageTitleHolder -> holder.bind(items!![position] as String)
        is MenuInsideOutsideHolder -> holder.bind(items!![position] as MenuInsideOutside)
        is LogHolder -> holder.bind(items!![position] as Message)
        is FavoritesHolder -> holder.bind(items!![position] as Favorites)
        is SheetsAgendaHolder -> holder.bind(items!![position] as SheetsAgenda)
        else -> Unit
    }

    /**
     * The sheets agenda row inflates the same layout as the favorites row; both holders look up
     * the same view ids in it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        TYPE_MENU -> MenuInsideOutsideHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_menu_inside_outside, parent, false), fragment)
        TYPE_CATEGORY -> CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category, parent, false), activity, onCategoryClickListener)
        TYPE_CATEGORY_IMAGE -> CategoryImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_image, parent, false), activity, onCategoryClickListener)
        TYPE_MESSAGE -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_message, parent, false), activity, fragment)
        TYPE_MESSAGE_TITLE -> MessageTitleHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_message_title, parent, false))
        TYPE_LOG -> LogHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_log, parent, false))
        TYPE_FAVORITES -> FavoritesHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_favorites, parent, false))
        TYPE_SHEETS_AGENDA -> SheetsAgendaHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_favorites, parent, false))
        else -> throw IllegalStateException()
    }

    inner class MessageTitleHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val textViewTitle = v.findViewById<TextView>(ViewIds.textViewTitle)

        fun bind(title: String) {
            textViewTitle.text = title
        }
    }

    /**
     * A two-button toggle between the inside and outside category sets. A tap on the button for
     * the mode already active is ignored. Otherwise the buttons are restyled at once and the
     * fragment reloads the wall categories.
     */
    inner class MenuInsideOutsideHolder(v: View, val fragment: WallFragment) : RecyclerView.ViewHolder(v) {
        private val buttonInside = v.findViewById<Button>(ViewIds.buttonInside)
        private val buttonOutside = v.findViewById<Button>(ViewIds.buttonOutside)

        init {
            buttonInside.setOnClickListener {
                if (!fragment.insideMode) {
                    updateSelection(true)
                    fragment.updateWallCategories(true)
                }
            }

            buttonOutside.setOnClickListener {
                if (fragment.insideMode) {
                    updateSelection(false)
                    fragment.updateWallCategories(false)
                }
            }
        }

        fun bind(menuInsideOutside: MenuInsideOutside) {
            buttonInside.text = menuInsideOutside.categoryInside.title
            buttonOutside.text = menuInsideOutside.categoryOutside.title

            // fragment.insideMode drives the selection, so a recycled holder shows the current
            // mode.
            updateSelection(fragment.insideMode)
        }

        /**
         * The selected button gets the flag false and white text, and the other gets true and
         * accent-colored text. Each button keeps its own corner pattern in both states, using a 5
         * dp radius and a 1 dp value converted to pixels.
         */
        fun updateSelection(isInside: Boolean) {
            if (isInside) {
                UiStyleHelper.applyBackground(buttonOutside, fragment.accentColor, true, UiStyleHelper.createCornerRadii(false, true, activity.convertDpToPixel(5f).toFloat()), activity.convertDpToPixel(1f))
                UiStyleHelper.applyBackground(buttonInside, fragment.accentColor, false, UiStyleHelper.createCornerRadii(true, false, activity.convertDpToPixel(5f).toFloat()), activity.convertDpToPixel(1f))
                buttonOutside.setTextColor(fragment.accentColor)
                buttonInside.setTextColor(Color.WHITE)
            } else {
                UiStyleHelper.applyBackground(buttonOutside, fragment.accentColor, false, UiStyleHelper.createCornerRadii(false, true, activity.convertDpToPixel(5f).toFloat()), activity.convertDpToPixel(1f))
                UiStyleHelper.applyBackground(buttonInside, fragment.accentColor, true, UiStyleHelper.createCornerRadii(true, false, activity.convertDpToPixel(5f).toFloat()), activity.convertDpToPixel(1f))
                buttonInside.setTextColor(fragment.accentColor)
                buttonOutside.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * A row that reports a sheet or category being created or updated, with a colored tag, a title
     * and an image or icon.
     */
    inner class LogHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val constraintLayoutLog = itemView.findViewById<ConstraintLayout>(ViewIds.constraintLayoutLog)
        private val imageViewLog = itemView.findViewById<ImageView>(ViewIds.imageViewLog)
        private val simpleDraweeViewLog = itemView.findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewLog)
        private val textViewLogTitle = itemView.findViewById<TextView>(ViewIds.textViewLogTitle)
        val tagContainerLayout = itemView.findViewById<TagContainerLayout>(ViewIds.tagContainerLayout)

        init {
            // The tag container is forced visible for every log row.
            tagContainerLayout.visibility = View.VISIBLE
            constraintLayoutLog.background = UiStyleHelper.createRippleDrawable(fragment.accentColor)
        }

        fun bind(message: Message) {
            val messageId = message.id
            // Only the id is captured, so the click opens the message by id rather than holding
            // the Message object.
            itemView.setOnClickListener { OnClickManager.openMessageView(activity, messageId) }

            // tag
            tagContainerLayout.removeAllTags()
            // removeAllTags above runs first because holders are recycled and tags would otherwise
            // pile up.
            tagContainerLayout.setTagTextColor(Color.WHITE)
            // Any actionTitle other than exactly "creation" gets the update tag and the orange
            // color.
            if (message.actionTitle == "creation") {
                tagContainerLayout.setTagBorderColor(beautyGreenColor)
                tagContainerLayout.setTagBackgroundColor(beautyGreenColor)
                tagContainerLayout.addTag(activity.getString(R.string.message_log_creation))
            } else {
                tagContainerLayout.setTagBorderColor(orangeClosedColor)
                tagContainerLayout.setTagBackgroundColor(orangeClosedColor)
                tagContainerLayout.addTag(activity.getString(R.string.message_log_update))
            }

            // title: a log entry keeps the kind of its related object in actionType, and the
            // action ("creation" or "update") in actionTitle
            when (message.actionType) {
                // The sheet is looked up by relatedId. If it is missing, the whole row is hidden
                // but keeps its adapter position.
                Message.typeSheet, Message.typeSheetImage -> {
                    imageViewLog.visibility = View.GONE

                    activity.dao.sheetRepository.querySheetById(message.relatedId).findFirst()?.also {
                        textViewLogTitle.text = it.subtitle
                        if (it.photos.isNotEmpty()) {
                            simpleDraweeViewLog.visibility = View.VISIBLE
                            // Passes the first photo marked isMain, or null if no photo is marked.
                            ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.getAppPreferences(), it.photos.firstOrNull { item -> item.isMain }, simpleDraweeViewLog)
                        } else {
                            simpleDraweeViewLog.visibility = View.GONE
                        }
                        // Visibility is reset explicitly because a recycled holder may have been
                        // hidden by an earlier bind.
                        itemView.visibility = View.VISIBLE
                    } ?: run {
                        itemView.visibility = View.GONE
                    }
                }
                // The category is looked up by relatedId. A category with an image shows that
                // image. A category without one shows a background tinted with its palette color
                // and a white icon on top.
                Message.typeCategory -> {
                    activity.dao.categoryRepository.queryById(message.relatedId).findFirst()?.also { category ->
                        simpleDraweeViewLog.visibility = View.VISIBLE
                        textViewLogTitle.text = category.title
                        if (category.imageUri.isNotBlank()) {
                            imageViewLog.visibility = View.GONE
                            // The cached download record is found by image kind, category id and
                            // image name, then passed to the loader along with the category's
                            // image.
                            val download = activity.dao.realm.queryDownload(Download.ImageRequestKind.categoryImage(), category.id, category.imageName).findFirst()
                            ImageLoaderHelper.loadImage(download, category.image, simpleDraweeViewLog)
                        } else {
                            simpleDraweeViewLog.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.category_image_icon_background)!!.apply { setColorFilter(categoryColors[category.color], PorterDuff.Mode.SRC_ATOP) })
                            // Picasso loads the icon resource id returned by IconHelper, and the
                            // view is then tinted white.
                            Picasso.get().load(IconHelper.getCategoryIconId(activity, category.icon)).into(imageViewLog)
                            imageViewLog.setColorFilter(Color.WHITE)
                            imageViewLog.visibility = View.VISIBLE
                        }
                        itemView.visibility = View.VISIBLE
                    } ?: kotlin.run {
                        itemView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * A nested list of favorite categories with a "see all" link that opens the form screen.
     */
    inner class FavoritesHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.recyclerViewItems)

        private val adapter: CategoryAdapter

        init {
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            itemView.findViewById<TextView>(ViewIds.textViewItemsTitle).text = activity.getString(R.string.my_favorites)
            itemView.findViewById<TextView>(ViewIds.textViewSeeAll).setTextColor(activity.themeColor)
            itemView.findViewById<View>(ViewIds.viewSeeAll).setOnClickListener { OnClickManager.instance.openFormScreen(activity) }

            // Uses the wall's itemWidth so the nested cards are as wide as one grid column.
            adapter = CategoryAdapter(activity, itemWidth, onCategoryClickListener)


            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            recyclerView.adapter = adapter

            // The first card gets the border on its left and half a gap on its right, the last
            // card gets the reverse, and middle cards get half a gap on each side. Adjacent cards
            // are therefore separated by one full gap. Example: border 16, gap 8 gives 16|4, then
            // 4|4, then 4|16. With a single card, only the first branch applies.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                private val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
                private val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    // NO_POSITION occurs for views that are being removed, and they get no extra
                    // offset.
                    if (position != RecyclerView.NO_POSITION) {
                        val count = parent.adapter!!.itemCount
                        if (position == 0) {
                            outRect.left = spaceBorder
                            outRect.right = spaceBetween / 2
                        } else if (position == count - 1) {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBorder
                        } else {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBetween / 2
                        }
                    }
                }
            })
        }

        /**
         * Passes the adapter's current categoriesStyle, so a style change reaches this row on its
         * next bind.
         */
        fun bind(favorites: Favorites) {
            adapter.setCategories(favorites.items, categoriesStyle)
        }
    }

    /**
     * A nested list of agenda sheets, built on the favorites layout with its own title and "see
     * all" action.
     */
    inner class SheetsAgendaHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.recyclerViewItems)

        private val adapter: SheetAgendaAdapter

        init {
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            itemView.findViewById<TextView>(ViewIds.textViewItemsTitle).text = activity.getString(R.string.events)
            itemView.findViewById<TextView>(ViewIds.textViewSeeAll).setTextColor(activity.themeColor)
            // Switches the home widget pager to the agenda tab if that tab exists. The cast
            // requires the wall fragment's parent to be a HomeFragment, and any other parent makes
            // the click throw. If tabs is null or has no agenda tab, nothing happens.
            itemView.findViewById<View>(ViewIds.viewSeeAll).setOnClickListener {
                (fragment.parentFragment as HomeFragment).let { home ->
                    home.widgetsAdapter.tabs?.let { tabs ->
                        tabs.indexOf(TabPagerAdapter.TabKind.AGENDA).takeIf { it != -1 }?.also {
                            home.requireView().findViewById<ViewPagerFixed>(ViewIds.viewPagerWidgets).currentItem = it
                        }
                    }
                }
            }

            // Card width matches the grid column, as in the favorites row.
            adapter = SheetAgendaAdapter(activity, itemWidth)


            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            recyclerView.adapter = adapter

            // Uses the same edge and gap offsets as the favorites list.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                private val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
                private val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    if (position != RecyclerView.NO_POSITION) {
                        val count = parent.adapter!!.itemCount
                        if (position == 0) {
                            outRect.left = spaceBorder
                            outRect.right = spaceBetween / 2
                        } else if (position == count - 1) {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBorder
                        } else {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBetween / 2
                        }
                    }
                }
            })
        }

        /**
         * Replaces the nested adapter's sheet list with the element's current sheets, including
         * after setSheetsAgenda patched them in place.
         */
        fun bind(sheetsAgenda: SheetsAgenda) {
            adapter.setSheetInstances(sheetsAgenda.sheets)
        }
    }
}
