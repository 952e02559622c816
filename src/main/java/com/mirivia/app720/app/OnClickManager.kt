/*
 * Routes taps on categories, sheets, media, messages, links and menu entries to the matching
 * screen, dialog or outside app. Category taps go through openCategoryById, which checks codes,
 * then dispatchCategory, which picks a path by category type. Sheet taps go through openSheet,
 * which asks for a sheet's code if it has one, then handleSheet, which chooses between the sheet's
 * button action, a URL, a file, a client picker, a schedule or the sheet screen. Most screen
 * changes end in replaceFragment, which works on R.id.fragment_container, pushes every change onto
 * the back stack under its tag, and either adds the new screen on top of the current one or
 * replaces it. Files and maps open from their local copy when it exists on disk; otherwise
 * DownloadHelper fetches them, and the Realm is refreshed and queried again before the screen
 * opens.
 */
package com.mirivia.app720.app

import app.download.groupsAllowed as isAllowedByGroups
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import app.content.model.Ad
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.DataSource
import app.content.model.Download
import app.content.model.FileItem
import app.content.model.Message
import app.content.model.StatRecord as Stat
import app.download.groupsAllowed
import app.download.queryDownload
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.BuildConfig
import com.mirivia.app720.app.features.access.AccessDialog
import com.mirivia.app720.app.features.sheets.CategoryMapFragment as CategoryDetailFragment
import com.mirivia.app720.app.features.categories.CategoriesFragment as CategoryFragment
import com.mirivia.app720.app.features.pdf.PdfViewFragment as FileViewerFragment
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.app.features.favorites.FavoritesFragment as FormListFragment
import com.mirivia.app720.app.features.u.SurveyFragment as GalleryFragment
import com.mirivia.app720.app.features.hades.api.InterestingOffersRequest
import com.mirivia.app720.app.features.imio.ImioManager
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.r.SearchFragment as LocalPageFragment
import com.mirivia.app720.app.features.gpx.GpxMapFragment as MapFragment
import com.mirivia.app720.app.features.messages.MessageFragment
import com.mirivia.app720.app.features.messages.MessageZoomFragment as MessageImageFragment
import com.mirivia.app720.app.features.orders.OrderFragment as OrderDetailFragment
import com.mirivia.app720.app.features.orders.OrdersFragment as OrderListFragment
import com.mirivia.app720.app.features.section.SectionFragment as SheetPagerFragment
import com.mirivia.app720.app.features.address.PaymentFragment as ReservationAddressFragment
import com.mirivia.app720.app.features.address.CartFragment as ReservationFormFragment
import com.mirivia.app720.app.features.address.AddressPaymentFragment as ReservationFragment
import com.mirivia.app720.app.features.address.ShippingsFragment as ReservationListFragment
import com.mirivia.app720.app.features.address.ScheduleCartFragment as ReservationSummaryFragment
import com.mirivia.app720.app.features.q.QrCodeReaderFragment as ScannerFragment
import com.mirivia.app720.app.features.section.SectionFragment
import com.mirivia.app720.app.features.games.puzzle.PuzzleFragment as AttachmentFragment
import com.mirivia.app720.app.features.memory.MemoryFragment as SectionGroupFragment
import com.mirivia.app720.app.features.games.results.GameResultsFragment as GuideFragment
import com.mirivia.app720.app.features.common.quizz.FreeQuizzFragment as SurveyFormFragment
import com.mirivia.app720.app.features.common.quizz.MultipleTextChoicesQuizzFragment as SurveyQuizFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheet.map.SheetMapFragment as SheetAddressLocationFragment
import com.mirivia.app720.app.features.sheetimages.ImagesSheetFragment as ScheduleFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment as SheetListFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.app720.app.features.user.UserFragment as WidgetFragment
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.helper.CartTotalHelper as CartDialogs
import com.mirivia.app720.helper.CategoryCodeDialogs
import com.mirivia.app720.helper.DownloadHelper
import com.mirivia.app720.helper.PhoneCallHelper
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.isCameraPermissionsGranted
import com.mirivia.app720.util2.isMobileOrWifiAvailable
import com.mirivia.app720.util2.makeDial
import com.mirivia.app720.util2.popStackUntilSpecificFragment
import com.mirivia.app720.util2.requestPermissionsCamera
import com.mirivia.app720.util2.stripAccents
import com.mirivia.app720.util2.toast
import com.mirivia.app720.tools.IntentUtils
import com.mirivia.app720.util.ViewTransitions as DetailsTransition
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.net.URLEncoder
import java.util.Date

/**
 * Holds no mutable state of its own: the fields are constant strings, and the routing methods act
 * on the AppActivity passed in, through its dao, preferences, Realm and fragment manager.
 */
object OnClickManager {
    // Callers reach this object as OnClickManager.instance
    val instance: OnClickManager get() = this


    /**
     * openUrl matches this and the other prefixes with startsWith, so any link beginning with
     * these letters takes that branch, not only a link with that exact scheme.
     */
    private val instagramPrefix = "instagram"
    private val facebookPrefix = "fb"
    /**
     * A link with neither this prefix nor the https one gets this prefix put in front in openUrl.
     */
    private val httpPrefix = "http://"
    private val httpsPrefix = "https://"
    /**
     * openUrl appends the three query parameters below to any URL that contains this text
     * anywhere, in the host or elsewhere.
     */
    private val appDomain = "builder.example"
    /**
     * Parameter names appended in this order: app name, app tribe, then the native browser flag.
     */
    private val appNameParam = "appname"
    private val appTribeParam = "apptribe"
    private val nativeBrowserParam = "native_browser"

    /**
     * Branches on category.type. When compares with ==, so the match is case-sensitive and the
     * first matching branch wins. A type that matches no branch does nothing.
     */
    fun dispatchCategory(activity: AppActivity, category: Category) {
        // Only categories from SOURCE_APP360 record a view stat, and the stat is recorded before
        // any branch runs, even one that later opens nothing.
        if (category.source == DataSource.SOURCE_APP360) activity.dao.statDao.saveStat(Stat.typeCategory, category.id.toLong())

        when(category.type) {
            Category.typeFeatured,
            Category.typeScheduled -> {
                // Takes the first sheet of the category and goes on only when groupsAllowed()
                // returns true for it. With no sheet, or with groups that don't allow it, the tap
                // does nothing.
                activity.dao.sheetRepository.queryByCategory(category, null, true, true).findFirst()?.takeIf { it.groupsAllowed() }?.let { sheet ->
                    sheet.website?.takeIf { it.isNotBlank() }?.let {
                        // Only a non-blank website opens. A scheduled category (compared without
                        // regard to case) sets forceInnerWebviewMethod, which sends the link to an
                        // outside ACTION_VIEW activity instead of the in-app WebViewFragment.
                        openUrl(activity, it, sheet.title, category.type.equals(Category.typeScheduled, true), sheet.hasAudio)
                    }
                }
            }
            // An Imio category, or a category imported from it, fetches its remote content first
            Category.typeImio,
            Category.typeCategory() -> ImioManager.onCategoryImioClick(activity, category)
            // These types open the category's info sheet and pass category.id as the transaction
            // argument.
            Category.typeMap,
            Category.typeBlog,
            Category.typeOther -> openSheet(activity, category.infoSheetId, category.id)
            // A category with a mapType opens the detail screen with isFavorite true, the subtitle
            // as avatar and the title as name. Any other category opens the category fragment by
            // identifier.
            Category.typeGroup,
            Category.typeList,
            Category.typeInfo,
            Category.typeMedia,
            Category.typeImio ->
                if (category.mapType.isNotEmpty()) {
                    openCategoryDetail(activity, category.identifier, true, category.subtitle, category.title)
                } else {
                    openCategoryFragment(activity, category)
                }
            // Agenda, tour and sheet-list categories all show the sheet list built from
            // category.id.
            Category.getAgendaType(),
            Category.getTourType(),
            Category.typeSheets -> openCategoryList(activity, category)
            // Needs a non-empty info sheet id, an active sheet with that id, and a file on it
            // whose url equals category.url. If any of the three is missing, the tap ends
            // silently.
            Category.typeDirectory -> category.infoSheetId.takeIf { it.isNotEmpty() }?.let { sheetId ->
                activity.dao.sheetRepository.queryActiveById(sheetId).findFirst()?.let { sheet ->
                    sheet.files.find { it.url == category.url }?.let { file ->
                        openSheetFile(activity, sheet, file)
                    }
                }
            }
            // The link opens only when there is a publish date and either the category comes from
            // Hades, or it comes from the app and its publish date is still in the future. A null
            // publish date always shows the access dialog. Example: an app category published
            // yesterday gets the AccessDialog.
            Category.typeHades -> {
                val publishDate = category.publishDate
                if (publishDate != null && ((category.source == DataSource.SOURCE_APP360 && publishDate > Date()) || category.source == DataSource.SOURCE_HADES)) {
                    openLinkCategory(activity, category)
                } else {
                    AccessDialog.show(activity, category)
                }
            }
            Category.typeOffers,
            Category.typeProduct -> {
                // All three conditions must hold: a Hades com id in preferences, a Hades category
                // id, and an app-sourced category. Otherwise the tap does nothing beyond the log
                // line.
                val appId = activity.appPreferences.hadesComId
                val catId = category.hadesCategoryId
                Timber.tag("Hades").d("hadesComId: $appId, hadesCatId: $catId")
                if (appId != null && catId != null && category.source == DataSource.SOURCE_APP360) {
                    val expiry = category.expiryDate
                    // An expiry still in the future opens the category at once with no request. A
                    // null or past expiry starts a fresh download of the offers.
                    if (expiry != null && expiry > Date()) {
                        openCategoryFragment(activity, category)
                    } else {
                        // Only the identifier goes into the coroutine. After the sync, the
                        // category is looked up again by it, and the result of that lookup is what
                        // opens.
                        val categoryId = category.identifier
                        // Runs on the main dispatcher, so the dialog, toast and fragment change
                        // below happen on the UI thread, while awaitStringResponseResult suspends
                        // instead of blocking it.
                        CoroutineScope(Dispatchers.Main).launch {
                            // The indeterminate progress dialog cannot be cancelled, so the user
                            // waits until the response arrives.
                            val ld = MaterialDialog.Builder(activity)
                                    .title(activity.getString(R.string.loading_of_x, category.title))
                                    .content(R.string.pleas_wait)
                                    .progress(true, 100)
                                    .cancelable(false)
                                    .show()

                            val request = InterestingOffersRequest.buildOffersRequest(appId, catId)
                            // Fuel returns request, response and result. Only the result is used.
                            val (_, _, result) = request.awaitStringResponseResult()
                            // The dialog is dismissed before the result is read, so it closes on
                            // success and on failure alike.
                            ld.dismiss()
                            // The Result splits into a value and an error, and only one of them is
                            // set.
                            val (data, error) = result
                            if (error == null) {
                                data?.let {
                                    val categories = InterestingOffersRequest.parseOffers(it)
                                    // The parsed offers are stored as sheets under this category
                                    // for the current local id. This call comes before the lookup
                                    // that opens the category.
                                    activity.dao.sheetRepository.syncSheetsFromHades(activity.getAppPreferences().localId, categories, categoryId)
                                    activity.dao.categoryRepository.findCategory(categoryId)?.let { cat ->
                                        openCategoryFragment(activity, cat)
                                    }
                                }
                            } else {
                                // On failure the user sees a toast and nothing opens. The error
                                // goes to the Hades log tag.
                                activity.toast(R.string.error_when_downloading)
                                Timber.tag("Hades").e(error)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the ad by id and acts on its type. Depending on the type, media.url holds a sheet
     * id, a category id or a link. An unknown id or an unlisted type does nothing.
     */
    fun openMediaById(activity: AppActivity, id: Long) {
        activity.dao.adRepository.getAdById(id)?.let { media ->
            when (media.type) {
                Ad.typeImage,
                Ad.typeVideo -> {
                    // For image and video ads, url is taken as a sheet id.
                    openSheet(activity, media.url, null)
                }
                "audio" -> {
                    // For audio ads, url is taken as a category id and goes through the same code
                    // checks as any other category tap.
                    openCategoryById(activity, media.url)
                }
                "web" -> {
                    // Web ads open in the in-app WebViewFragment with an empty title, which
                    // openUrl shows as "Web".
                    openUrl(activity, media.url, "", false, false)
                }
                "file" -> {
                    // File ads pass forceInnerWebviewMethod true, so they open in an outside
                    // viewer through ACTION_VIEW.
                    openUrl(activity, media.url, "", true, false)
                }
                // Shows the ad image in a full-screen dialog that has its own close button.
                Ad.typeImagePopup -> {
                    val view = LayoutInflater.from(activity).inflate(R.layout.fragment_image_pub, null)
                    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    val imageView = view.findViewById<ImageView>(R.id.imageView_image)
                    val closeView = view.findViewById<ImageView>(R.id.clear)
                    closeView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app360_uiclosefullscreen))
                    closeView.setOnClickListener {
                        // The close button cancels the dialog. It is not on the back stack, so no
                        // fragment change takes place.
                        dialog.cancel()
                    }
                    // Prefer the downloaded copy of the image when it is still on disk
                    val download = activity.dao.realm.queryDownload(Download.ImageRequestKind.adImage(), media.id.toString(), media.imageFileName).findFirst()
                    // Falls back to imageUrl in two cases: there is no record or its path is
                    // empty, or a path is recorded but the file is gone from disk.
                    if (download != null && download.localPath.isNotEmpty()) {
                        val file = File(download.localPath)
                        if (file.exists()) Picasso.get().load(file).fit().centerInside().into(imageView)
                        else Picasso.get().load(media.imageUrl).fit().centerInside().into(imageView)
                    } else Picasso.get().load(media.imageUrl).fit().centerInside().into(imageView)
                    dialog.setContentView(view)
                    dialog.show()
                }
            }
        }
    }

    /**
     * Tries three gates in order. A non-empty callNumber on an unmarked category submits that
     * code. Otherwise a category with a code shows the code dialog, unless its type is sheets
     * (compared without regard to case). All other categories are dispatched. Example: a sheets
     * category with a code opens straight away.
     */
    fun openCategoryById(activity: AppActivity, categoryId: String) {
        activity.dao.categoryRepository.findCategory(categoryId)?.let { category ->
            if (category.callNumber.isNotEmpty() && !category.isMarked) {
                CategoryCodeDialogs.submitCode(activity, category.identifier, category.callNumber)
            } else if (category.hasCode && !category.type.equals(Category.typeSheets, true)) {
                CategoryCodeDialogs.handleCategoryClick(activity, category)
            } else {
                dispatchCategory(activity, category)
            }
        }
    }

    fun openOrders(activity: AppActivity) {
        // The orders list is pushed on every call, even when it is already showing.
        replaceFragment(activity, OrderListFragment(), OrderListFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openReservation(activity: AppActivity, id: Long) {
        // Does nothing unless the app's preferences mark it as reservable.
        if (activity.getAppPreferences().isReservable) replaceFragment(activity, ReservationFragment.newInstance(id), ReservationFragment.tag, Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openReservationForm(activity: AppActivity) {
        if (activity.getAppPreferences().isReservable) {
            // A true return from popStackUntilSpecificFragment leaves the back stack as that call
            // left it and pushes nothing. Only a false return creates a new form.
            if (!activity.supportFragmentManager.popStackUntilSpecificFragment(ReservationFormFragment.tag, false)) {
                replaceFragment(activity, ReservationFormFragment(), ReservationFormFragment.tag, Transition.FROM_LEFT_TO_RIGHT, false)
            }
        }
    }

    /**
     * Gated on isReservable. All nine address values go straight into the fragment's arguments.
     */
    fun openAddressForm(activity: AppActivity, id: Long, street: String, street2: String, postalCode: String,
                        locality: String, country: String, phoneNumber: String, lastName: String, firstName: String) {
        if (activity.getAppPreferences().isReservable) {
            replaceFragment(activity, ReservationAddressFragment.newInstance(id, street, street2, postalCode, locality,
                    country, phoneNumber, lastName, firstName), ReservationAddressFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, false)
        }
    }

    /**
     * Unlike the other reservation screens, this one is not gated on isReservable.
     */
    fun openReservationList(activity: AppActivity) {
        replaceFragment(activity, ReservationListFragment(), ReservationListFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openOrderDetail(activity: AppActivity, id: Long) {
        replaceFragment(activity, OrderDetailFragment.newInstance(id), OrderDetailFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openGallery(activity: AppActivity) {
        // Does nothing when the gallery is already the current screen. The drawer closes only when
        // a new screen is pushed.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is GalleryFragment) {
            replaceFragment(activity, GalleryFragment(), GalleryFragment.tag, Transition.FROM_LEFT_TO_RIGHT, false)
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        }
    }

    fun openWidgetScreen(activity: AppActivity) {
        // Skips the push when the widget screen is already in the container.
        if ("normal" == "normal" && activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is WidgetFragment) {
            replaceFragment(activity, WidgetFragment(), WidgetFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, false)
        }
    }

    fun openFormScreen(activity: AppActivity) {
        // Goes back to an existing favourites list when popStackUntilSpecificFragment returns
        // true. Otherwise it pushes a new one.
        if (!activity.supportFragmentManager.popStackUntilSpecificFragment(FormListFragment.tag, false)) {
            replaceFragment(activity, FormListFragment(), FormListFragment.tag, Transition.FROM_LEFT_TO_RIGHT, false)
        }
    }

    fun openFormById(activity: AppActivity, id: Long) {
        // Uses the literal tag "form", which is also the back-stack name of the entry.
        replaceFragment(activity, FormFragment.newInstance(id), "form", Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openLocalPage(activity: AppActivity, canBackStackPop: Boolean) {
        // With canBackStackPop false, it first tries to return to an existing local page and stops
        // when that works. With canBackStackPop true, it always pushes a new page.
        if (!canBackStackPop && activity.supportFragmentManager.popStackUntilSpecificFragment(LocalPageFragment.getTag(), false)) {
            return
        }
        replaceFragment(activity, LocalPageFragment(), LocalPageFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openQrScanner(activity: AppActivity) {
        // On API 23 and above, asks for the camera permission on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity.requestPermissionsCamera(BaseActivity.firstRequestCode)
        // Returns at once while isCameraPermissionsGranted is false, so the scanner opens only on
        // a call made with the permission already held. Below API 23 there is no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.isCameraPermissionsGranted) return

        // Goes back to a scanner already on the stack if there is one. The drawer closes only when
        // a new scanner is pushed.
        if (!activity.supportFragmentManager.popStackUntilSpecificFragment(ScannerFragment.getTag(), false)) {
            replaceFragment(activity, ScannerFragment(), ScannerFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        }
    }

    fun openSecondaryFragment(activity: AppActivity) {
        // Pop-or-push, like the form list: a new summary screen is created only when no existing
        // one is returned to.
        if (!activity.supportFragmentManager.popStackUntilSpecificFragment(ReservationSummaryFragment.getTag(), false)) {
            replaceFragment(activity, ReservationSummaryFragment(), ReservationSummaryFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
        }
    }

    fun openGuideScreen(activity: AppActivity) {
        // Does nothing when the guide screen is already the current one.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is GuideFragment) {
            replaceFragment(activity, GuideFragment(), GuideFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
        }
    }

    fun openLinkCategory(activity: AppActivity, category: Category) {
        // Picks by linkType instead of type. A map link passes category.identifier, not id, as the
        // transaction. Any other link type does nothing.
        when (category.linkType) {
            Category.typeMap -> openSheet(activity, category.linkSheetId, category.identifier)
            Category.typeGroup,
            Category.typeInfo -> openCategoryFragment(activity, category)
            Category.typeSheets -> openCategoryList(activity, category)
        }
    }

    // Opens what an Imio import left in the category: its sub-categories, its only sheet or its sheets.
    fun openCategoryTarget(activity: AppActivity, category: Category) {
        // Any childrenType other than the group and single-sheet types, including an empty one,
        // opens the sheet list.
        when (category.childrenType) {
            Category.typeGroup -> openCategoryFragment(activity, category)
            Category.singleSheetType -> openSheet(activity, category.infoSheetId, category.id)
            else -> openCategoryList(activity, category)
        }
    }

    fun openCategoryList(activity: AppActivity, category: Category) {
        // The list is built from category.id, while openCategoryFragment uses category.identifier.
        replaceFragment(activity, SheetListFragment.newInstance(category.id), SheetListFragment.sheetsFragmentTag, Transition.FROM_LEFT_TO_RIGHT, false)
    }

    /**
     * Each value selects a set of enter, exit, pop-enter and pop-exit animations in
     * replaceFragment.
     */
    enum class Transition {
        FROM_LEFT_TO_RIGHT,
        FROM_RIGHT_TO_LEFT,
        /**
         * Only the enter and pop-exit animations are set here, so the screen below does not move.
         */
        FROM_BOTTOM_TO_TOP
    }

    fun openMessage(activity: AppActivity, messageId: String) {
        replaceFragment(activity, MessageFragment.newInstance(messageId), MessageFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, false)
    }

    /**
     * Opens the zoomed image with a shared-element transition, but only from the home or message
     * screen; from anywhere else it does nothing. It builds its own transaction, so unlike
     * replaceFragment it always replaces, skips the isFinishing check and the keyboard hiding, and
     * sets no custom animations.
     */
    fun showMessageImage(activity: AppActivity, messageImageUrl: String, imageView: ImageView, fragment: Fragment) {
        val current = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (current is HomeFragment || current is MessageFragment) {
            val imageFragment = MessageImageFragment.newInstance(messageImageUrl)
            // Transitions are assigned before the transaction is committed, and only on API 21 and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageFragment.sharedElementEnterTransition = DetailsTransition()
                imageFragment.enterTransition = Fade()
                fragment.exitTransition = Fade()
                imageFragment.sharedElementReturnTransition = DetailsTransition()
            }
            val transaction = activity.supportFragmentManager.beginTransaction()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The image view is paired with the name "sharedImage", which has to match the
                // transition name the zoom fragment gives its own image.
                transaction.addSharedElement(imageView, "sharedImage")
            }
            transaction.replace(R.id.fragment_container, imageFragment)
            // Pushed onto the back stack, so back returns to the screen that held the image and
            // plays the return transition.
            transaction.addToBackStack(MessageImageFragment.TAG)
            transaction.commit()
        }
    }

    private fun openCategoryFragment(activity: AppActivity, category: Category) {
        // The category screen is built from the identifier, not the numeric id.
        replaceFragment(activity, CategoryFragment.newInstance(category.identifier),
                CategoryFragment.tag,
                Transition.FROM_LEFT_TO_RIGHT, false)
    }

    /**
     * Looks up the active sheet by id, and does nothing if there is none. A sheet with a code that
     * is not yet unlocked asks for it first. Every other sheet goes straight to handleSheet with
     * the same arguments.
     */
    fun openSheet(
            activity: AppActivity,
            sheetId: String,
            transaction: String?,
            transition: Transition = Transition.FROM_LEFT_TO_RIGHT,
            replace: Boolean = false,
            variationId: String? = null,
            filterQuestions: Boolean = true
    ) {
        activity.dao.sheetRepository.queryActiveById(sheetId).findFirst()?.let { sheet ->
            // A protected sheet asks for its code first
            if (sheet.code.isNotEmpty() && !sheet.codeUnlocked) {
                // The code dialog accepts input of 0 to 128 characters and can be cancelled, which
                // simply drops the tap.
                MaterialDialog.Builder(activity)
                        .title(activity.resources.getString(R.string.dialog_enter_code_title_sheet))
                        .content(activity.resources.getString(R.string.dialog_enter_code_content_sheet))
                        .inputRange(0, 128)
                        .negativeText(activity.resources.getString(android.R.string.cancel))
                        .cancelable(true)
                        .input(activity.getString(R.string.code), "") { _, input ->
                            activity.dao.sheetRepository.queryActiveById(sheetId).findFirst()?.let { sheetItem ->
                                val code = input.trim().stripAccents().lowercase()
                                // The typed code is trimmed, passed through stripAccents and
                                // lowercased before the equality check. Example: "  ABC " becomes
                                // "abc" and matches a stored "abc".
                                if (code == sheetItem.code) {
                                    activity.dao.sheetRepository.unlockSheet(sheetId, sheetItem.code)
                                    // This calls openSheet again with the same arguments. It
                                    // reaches handleSheet only if the sheet now reads with an
                                    // empty code or as unlocked, which the unlock above has set.
                                    openSheet(activity, sheetId, transaction, transition, replace, variationId, filterQuestions)
                                } else {
                                    // A wrong code only shows this notice. The code dialog is not
                                    // shown again, so the user has to tap the sheet once more.
                                    MaterialDialog.Builder(activity)
                                            .title(activity.resources.getString(R.string.dialog_wrong_code_title))
                                            .content(activity.resources.getString(R.string.dialog_wrong_code_content))
                                            .cancelable(true)
                                            .positiveText(activity.resources.getString(android.R.string.ok))
                                            .show()
                                }
                            }
                        }
                        .show()
            } else {
                // Receives the sheet object found by the lookup above.
                handleSheet(activity, sheet, transaction, transition, replace, variationId, filterQuestions)
            }
        }
    }

    /**
     * Records a view stat for app-sourced sheets, then tries its cases in order, and the first
     * match wins. Example: a mandatory sheet that also has a website runs its button action and
     * never opens the website.
     */
    private fun handleSheet(activity: AppActivity, sheet: ContentItem, transaction: String?, transition: Transition, replace: Boolean, variationId: String?, filterQuestions: Boolean) {
        if (sheet.source == DataSource.SOURCE_APP360) {
            when (sheet.type) {
                // Plain sheets count as page views. Events and points of interest are matched
                // against the Stat constants and recorded under those same types.
                ContentItem.TYPE_SHEET -> activity.dao.statDao.saveStat(Stat.typePage, sheet.id.toLong())
                Stat.typeEvent -> activity.dao.statDao.saveStat(Stat.typeEvent, sheet.id.toLong())
                Stat.typePoi -> activity.dao.statDao.saveStat(Stat.typePoi, sheet.id.toLong())
            }
        }

        when {
            // The replace flag is passed as dispatchSheet's showCaption, and the quiz, memory and
            // puzzle openers pass it on as replaceFragment's replace.
            sheet.mandatory -> dispatchSheet(activity, sheet, transaction, replace)
            // A non-blank website takes priority over the body, the files and the sheet screen.
            !sheet.website.isNullOrBlank() -> sheet.website?.let {
                openUrl(activity, it, sheet.title, false, sheet.hasAudio)
            }
            // A sheet with no body text but with files opens its first file instead of the sheet
            // screen.
            sheet.body.isBlank() && sheet.files.isNotEmpty() -> sheet.files.firstOrNull()?.let {
                openSheetFile(activity, sheet, it)
            }
            // Because the cases are tried in order, when this config is non-null every sheet that
            // gets this far takes this branch, and the schedule case below is not reached.
            BuildConfig.TECH_SHEET_CONFIG != null -> {
                val sheetClients = sheet.techSheet?.clients
                if (sheetClients != null && sheetClients.size > 1) {
                    // Clients and labels are filled in the same order, so the chosen index points
                    // to the matching client.
                    val clients = ArrayList<Pair<String, String>>()
                    val labels = ArrayList<CharSequence>()
                    for (client in sheetClients) {
                        clients += Pair(client.id, client.label)
                        labels += client.label
                    }
                    // Only the identifier goes into the dialog callback, which looks the sheet up
                    // again when the choice is made.
                    val sheetId = sheet.identifier
                    MaterialDialog.Builder(activity)
                            .title(activity.getString(R.string.tech_sheet_multiple_client_title))
                            .content(activity.getString(R.string.tech_sheet_multiple_client_content))
                            .items(*labels.toTypedArray())
                            .itemsCallbackSingleChoice(0) { _, _, which, _ ->
                                activity.dao.sheetRepository.queryActiveById(sheetId).findFirst()?.let {
                                    // Example: with clients (a, "North") and (b, "South"),
                                    // choosing index 1 opens the sheet for client id b.
                                    val clientId = clients[which]
                                    replaceFragment(activity, SheetFragment.newInstance(it, transaction, clientId.first, variationId, filterQuestions), SheetFragment.tag, transition, replace)
                                }
                                // Returning true accepts the choice.
                                true
                            }
                            .cancelable(true)
                            .show()
                } else {
                    // With zero or one client, the sheet opens for the first client's id, or for
                    // null when there are none.
                    replaceFragment(activity, SheetFragment.newInstance(sheet, transaction, sheet.techSheet?.clients?.firstOrNull()?.id, variationId, filterQuestions), SheetFragment.tag, transition, replace)
                }
            }
            // Events without any scheduled time open the schedule screen
            sheet.body.isBlank() && sheet.occurrences.isNotEmpty() && sheet.occurrences.none { !it.startTime.isNullOrBlank() } ->
                openSheetSchedule(activity, sheet.identifier, 0)

            else -> replaceFragment(activity, SheetFragment.newInstance(sheet, transaction, sheetOccurrenceId = variationId, isAgendaFuture =  filterQuestions), SheetFragment.tag, transition, replace)
        }
    }

    /**
     * Every screen change above ends here. It does nothing once the activity is finishing, hides
     * the keyboard, and with replace set pops one entry first, but only when the current screen is
     * a SheetFragment or SectionFragment.
     */
    fun replaceFragment(activity: AppActivity, newFragment: Fragment, tag: String, transition: Transition = Transition.FROM_LEFT_TO_RIGHT, replace: Boolean = false) {
        if (activity.isFinishing) return

        activity.hideSoftKeyboard()
        if (replace) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment is SheetFragment || fragment is SectionFragment) {
                activity.supportFragmentManager.popBackStack()
            }
        }
        // The current screen decides what happens below. Over home, categories, sheet lists, the
        // local page, sheets, category detail, and the two listed pairs, the new screen is added
        // on top, so the one below keeps its state. Over anything else it replaces the current
        // screen. Example: the order list followed by an order detail is added on top, while the
        // order list followed by any other screen is replaced.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        val transaction = activity.supportFragmentManager.beginTransaction()
        // Custom animations are given as enter, exit, pop-enter, pop-exit. Left-to-right slides in
        // from one side and pops the other way; right-to-left uses the mirror set.
        when (transition) {
            Transition.FROM_LEFT_TO_RIGHT -> transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
            Transition.FROM_RIGHT_TO_LEFT -> transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
            Transition.FROM_BOTTOM_TO_TOP -> transaction.setCustomAnimations(R.anim.fragment_slide_up_enter, 0, 0, R.anim.fragment_slide_down_exit)
        }

        // Add on top of these screens instead of replacing them
        when {
            (fragment is HomeFragment ||
                    fragment is CategoryFragment ||
                    fragment is SheetListFragment ||
                    fragment is LocalPageFragment ||
                    fragment is SheetFragment ||
                    fragment is CategoryDetailFragment ||
                    (fragment is OrderListFragment && newFragment is OrderDetailFragment) ||
                    (fragment is ReservationFormFragment && newFragment is ReservationSummaryFragment)) -> transaction.add(R.id.fragment_container, newFragment, tag)
            else -> transaction.replace(R.id.fragment_container, newFragment, tag)
        }

        // Every call, whether it adds or replaces, goes on the back stack under the given tag, so
        // back undoes it and the pop-until calls above can find it by that tag.
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun openMessageView(activity: AppActivity, messageId: String) {
        // Only a message found by id and allowed by groupsAllowed() acts. Other action types do
        // nothing.
        activity.dao.messageQueries.queryMessageById(messageId).findFirst()?.takeIf { it.groupsAllowed() }?.let { message ->
            when {
                // Sheet and sheet-image messages open the sheet named by relatedId.
                message.actionType == Message.typeSheet || message.actionType == Message.typeSheetImage -> openSheet(activity, message.relatedId, null)
                message.actionType == Message.typeCategory -> openCategoryById(activity, message.relatedId)
                // Image messages open imageUrl in the in-app web view. Video messages pass true,
                // so they open in an outside app.
                message.actionType == Message.typeImage -> openUrl(activity, message.imageUrl, message.imageTitle, false, false)
                message.actionType == Message.typeVideo -> openUrl(activity, message.imageUrl, message.imageTitle, true, false)
                // Quizz messages open the gallery screen, and the message's relatedId is not used.
                message.actionType == Message.typeQuizz -> openGallery(activity)
            }
        }
    }

    fun openSheetSection(activity: AppActivity, sheet: ContentItem, transaction: String?, fromSheet: Boolean) {
        // The type is compared without regard to case, and any type other than quizz opens the
        // form variant. This is how TYPE_FREE_QUIZZ from dispatchSheet lands on
        // SurveyFormFragment.
        val quiz = sheet.buttonActionType.equals(ContentItem.TYPE_QUIZZ, true)
        replaceFragment(activity, if (quiz) SurveyQuizFragment.newInstance(sheet.identifier, transaction) else SurveyFormFragment.newInstance(sheet.identifier, transaction),
                if (quiz) SurveyQuizFragment.TAG else SurveyFormFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, fromSheet)
    }


    /**
     * With a mobile or Wi-Fi connection, it halts the update lifecycle and then reloads content
     * through chooseLanguage with the current preferences. Without one, it shows a notice that
     * cannot be cancelled and must be closed with OK.
     */
    fun checkForUpdates(activity: AppActivity) {
        if (activity.isMobileOrWifiAvailable) {
            // These three calls use ?., so with no updateLifecycle they are skipped and
            // chooseLanguage still runs.
            activity.updateLifecycle?.updatesEnabled = false
            activity.updateLifecycle?.stopTimer()
            activity.updateLifecycle?.cancelAll()
            activity.chooseLanguage(activity.getAppPreferences().languages, activity.getAppPreferences().localId, true, true, activity.getAppPreferences().appName, activity.getAppPreferences().currentLanguage)
        } else MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.no_wifi_no_mobile_title))
                .content(activity.getString(R.string.no_wifi_no_mobile_content))
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .show()
    }

    /**
     * Any exception from building or starting the share is dropped. The drawer closes whether
     * sharing worked or not.
     */
    fun shareApp(activity: AppActivity) {
        try {
            ShareIntentBuilder(activity)
                    .apply {
                        setChooserTitle(activity.getString(R.string.share_with))
                        setSubject("Maple Lodge Resorts")
                        setText("${activity.getString(R.string.i_recommand_you_this_application)}\nhttp://share.example/app")
                    }
            .share()
        } catch (ignored: Exception) { }
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
    }

    fun openLastSheet(activity: AppActivity) {
        // Opens the first sheet returned by queryAbout. The drawer closes only when such a sheet
        // exists.
        activity.dao.sheetRepository.queryAbout().findFirst()?.let {
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
            openSheet(activity, it.identifier, null)
        }
    }

    fun sendBugReport(activity: AppActivity) {
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        // The header holds the app name, its local id, the model from deviceModel() and the
        // Android release, so support can tell installs apart.
        val headers = "[Android - ${activity.getAppPreferences().appName} (${activity.getAppPreferences().localId})] (Model : ${deviceModel()}, Version : ${Build.VERSION.RELEASE}, Build : 602)"
        val message = "$headers\n${activity.getString(R.string.debug_details_the_problem)}"
        val title = activity.getString(R.string.report_bug)
        val sender = "support@vendor.example"
        IntentUtils.sendEmail(activity, sender, title, message)
    }

    /**
     * The viewer receives the path, the audio flag and the title.
     */
    fun openFile(activity: AppActivity, path: String, title: String, hasAudio: Boolean) {
        replaceFragment(activity, FileViewerFragment.newInstance(path, hasAudio, title), FileViewerFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    /**
     * Needs a non-blank file name and url, or nothing happens. With a download record and its file
     * on disk, it opens the local copy. With a record but no usable file, it downloads first. With
     * no record at all, it opens the url in a Custom Tab.
     */
    fun openSheetFile(activity: AppActivity, sheet: ContentItem, file: FileItem) {
        val identifier = file.name
        val url = file.url
        val title = file.title
        if (!identifier.isBlank() && !url.isBlank()) {
            val d = activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetFile(), sheet.id, identifier).findFirst()
            when {
                d != null -> {
                    if (d.downloaded && d.localPath.isNotEmpty() && File(d.localPath).exists()) {
                        openFile(activity, d.localPath, title, sheet.hasAudio)
                    } else {
                        DownloadHelper.downloadFile(activity, d.type, d.typeId, d.name, d.url, {
                            // refresh brings this Realm instance up to date, so the query below
                            // sees the path the download stored. The file opens only if it now
                            // exists.
                            activity.dao.realm.refresh()
                            activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetFile(), sheet.id, identifier).findFirst()?.let {
                                if (it.localPath.isNotEmpty() && File(it.localPath).exists()) openFile(activity, it.localPath, title, sheet.hasAudio)
                            }
                        }, { activity.toast(activity.getString(R.string.error_when_downloading)) })
                    }
                }
                else -> CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
            }
        }
    }

    /**
     * Runs the sheet's button action. The type is compared with ==, so unlike openSheetSection the
     * match is case-sensitive, and an unknown type does nothing. showCaption is used only as the
     * replace flag for the quiz, memory and puzzle screens.
     */
    fun dispatchSheet(activity: AppActivity, sheet: ContentItem, transaction: String?, showCaption: Boolean = false) {
        when {
            sheet.buttonActionType == ContentItem.TYPE_BASKET -> {
                // Only a product with no variation types is added directly, as one unit with no
                // options. A product with variations does nothing here.
                if (sheet.productVariationsTypes.isEmpty()) {
                    val sheetId = sheet.identifier
                    activity.dao.cartItemRepository.addToCart(sheetId, 1, emptyList(), {
                        // The success callback finds the cart line for this sheet and shows the
                        // added-to-cart dialog for one unit.
                        activity.dao.cartItemRepository.queryCartItemsForSheet(sheetId, null).findFirst()?.let { cartItem ->
                            CartDialogs.showAddedToCartDialog(activity, cartItem, 1)
                        }
                    }, null)
                }
            }

            sheet.buttonActionType == ContentItem.TYPE_WEB -> {
                openUrl(activity, sheet.buttonWebsite, sheet.buttonTitle, false, sheet.hasAudio)
            }

            sheet.buttonActionType == ContentItem.TYPE_CALL -> {
                val phone = sheet.buttonPhone
                // The number is dialled only after the user confirms in this dialog.
                MaterialDialog.Builder(activity)
                        .title(phone)
                        .content(activity.getString(R.string.dialog_phone_call))
                        .positiveText(android.R.string.yes)
                        .onPositive { _, _ -> activity.makeDial(phone) }
                        .negativeText(android.R.string.cancel)
                        .cancelable(true)
                        .show()
            }

            sheet.buttonActionType == ContentItem.TYPE_MESSAGE -> {
                // The email is prepared with an empty subject and the sheet's body text.
                IntentUtils.sendEmail(activity, sheet.buttonMail, "", sheet.buttonMailBody)
            }

            sheet.buttonActionType == ContentItem.TYPE_QUIZZ ||
                    sheet.buttonActionType == ContentItem.TYPE_FREE_QUIZZ ||
                    sheet.buttonActionType == ContentItem.TYPE_MEMORY ||
                    sheet.buttonActionType == ContentItem.TYPE_PUZZLE -> {
                when {
                    sheet.buttonActionType == ContentItem.TYPE_QUIZZ ||
                            sheet.buttonActionType == ContentItem.TYPE_FREE_QUIZZ ->
                        openSheetSection(activity, sheet, transaction, showCaption)

                    sheet.buttonActionType == ContentItem.TYPE_MEMORY ->
                        openSheetGroup(activity, sheet, transaction, showCaption)

                    sheet.buttonActionType == ContentItem.TYPE_PUZZLE ->
                        openSheetAttachment(activity, sheet, transaction, showCaption)
                }

            }

            // A link id that does not parse as a Long, for example an empty one, opens nothing. An
            // id of "12" opens form 12.
            sheet.buttonActionType == ContentItem.TYPE_FORM ->
                sheet.buttonActionLinkId.toLongOrNull()?.let { openFormById(activity, it) }

            sheet.buttonActionType == ContentItem.TYPE_GPX ->
                openSheetMap(activity, sheet)

            sheet.buttonActionType == ContentItem.TYPE_GALLERY ->
                sheet.buttonActionLinkId.toLongOrNull()?.let {
                    openMediaById(activity, it)
                }

            sheet.buttonActionType == ContentItem.TYPE_CATEGORY -> {
                // An empty link id does nothing. Any other value goes through openCategoryById,
                // including its code checks.
                sheet.buttonActionLinkId.takeIf { it.isNotEmpty() }?.let {
                    openCategoryById(activity, it)
                }
            }
        }
    }

    /**
     * Checks only the first photo, and only that a download record exists for it, not that its
     * file is on disk. Uses the default left-to-right transition, with showCaption as replace.
     */
    fun openSheetAttachment(activity: AppActivity, sheet: ContentItem, transaction: String?, showCaption: Boolean) {
        sheet.photos.firstOrNull()?.let { photo ->
            if (activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetPhoto(), sheet.id, photo.fileName).findFirst() != null) {
                replaceFragment(activity, AttachmentFragment.newInstance(sheet.identifier, transaction), AttachmentFragment.getTag(), replace = showCaption)
            }
        }
    }

    /**
     * Uses only the first action-button file, and does nothing when it has no download record.
     * Title, name and active state are read before the download starts and are reused in its
     * callback.
     */
    fun openSheetMap(activity: AppActivity, sheet: ContentItem) {
        sheet.buttonActionFiles.firstOrNull()?.let {
            activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetActionButtonFile(), sheet.id, it.name).findFirst()?.let { download ->
                val title = sheet.title
                val downloadName = download.name
                val isActive = sheet.active
                if (download.downloaded && download.localPath.isNotEmpty() && File(download.localPath).exists()) {
                    replaceFragment(activity, MapFragment.newInstance(download.localPath, title, isActive, null, null), MapFragment.tag)
                } else {
                    val sheetName = sheet.id
                    DownloadHelper.downloadFile(activity, download.type, download.typeId, download.name, download.url, {
                        activity.dao.realm.refresh()
                        // Looks the record up again after the refresh, using the values captured
                        // before the download, and opens the map only when the downloaded file
                        // exists.
                        activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetActionButtonFile(), sheetName, downloadName).findFirst()?.let {
                            if (it.localPath.isNotEmpty() && File(it.localPath).exists()) {
                                replaceFragment(activity, MapFragment.newInstance(it.localPath, title, isActive, null, null), MapFragment.tag)
                            }
                        }
                    }, { activity.toast(activity.getString(R.string.error_when_downloading)) })
                }
            }
        }
    }

    /**
     * Counts the photos that have a download record, meaning the record is present, not that the
     * file is. The screen opens only when every photo has one. Example: three photos with two
     * records open nothing.
     */
    fun openSheetGroup(activity: AppActivity, sheet: ContentItem, transaction: String?, showCaption: Boolean) {
        sheet.photos.takeIf { it.isNotEmpty() }?.let {
            // Open only once every photo has been downloaded
            var downloaded = 0
            it.forEach {
                if (activity.dao.realm.queryDownload(Download.ImageRequestKind.sheetPhoto(), sheet.id, it.fileName).findFirst() != null) {
                    downloaded += 1
                }
            }
            if (downloaded == it.size) {
                replaceFragment(activity, SectionGroupFragment.newInstance(sheet.identifier, transaction), SectionGroupFragment.getTag(), replace = showCaption)
            }
        }
    }

    fun openSheetSchedule(activity: AppActivity, sheetId: String, selected: Int) {
        // selected is passed straight to the schedule screen. handleSheet passes 0.
        replaceFragment(activity, ScheduleFragment.newInstance(sheetId, selected), ScheduleFragment.TAG, Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openSheetPager(activity: AppActivity, sheetId: String, transaction: String?, position: Int) {
        // position is passed to the pager unchanged.
        replaceFragment(activity, SheetPagerFragment.newInstance(sheetId, transaction, position), SheetPagerFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openCategoryDetail(activity: AppActivity, categoryId: String, isFavorite: Boolean, avatar: String?, name: String?) {
        // isFavorite, avatar and name go into the fragment's arguments as given.
        replaceFragment(activity, CategoryDetailFragment.newInstance(categoryId, isFavorite, avatar, name), CategoryDetailFragment.getTag(), Transition.FROM_LEFT_TO_RIGHT, false)
    }

    fun openSheetLocation(activity: AppActivity, sheetId: String, clientId: String?, location: LatLng? = null) {
        // Slides up from the bottom. location defaults to null, and the tag is a literal string.
        replaceFragment(activity, SheetAddressLocationFragment.newInstance(sheetId, clientId, location), "SheetAddressLocationFragment", Transition.FROM_BOTTOM_TO_TOP)
    }

    /**
     * Blank input does nothing. Otherwise the cases are tried in this order: Facebook, Instagram,
     * mailto, tel, then the web. forceInnerWebviewMethod set to true sends a web link to an
     * outside ACTION_VIEW activity, and set to false opens it in WebViewFragment.
     */
    fun openUrl(
            activity: AppActivity,
            possibleUrl: String,
            title: String,
            forceInnerWebviewMethod: Boolean,
            isBlog: Boolean,
            fadeTransition: Boolean = false,
            withCookies: Boolean = false
    ) {
        possibleUrl.takeIf { it.isNotBlank() }?.let { url ->
            when {
                url.startsWith(facebookPrefix) -> {
                    val split = url.split("/")
                    val result = split.lastOrNull { it.isNotEmpty() } ?: ""
                    ShareIntentBuilder.startSafely(activity, facebookIntent(activity, result), false, null)
                }
                url.startsWith(instagramPrefix) -> {
                    val split = url.split("=")
                    val result = split.lastOrNull { it.isNotEmpty() } ?: ""
                    ShareIntentBuilder.startSafely(activity, instagramIntent(activity, result), false, null)
                }
                url.startsWith("mailto:") -> {
                    // mailto:<email address>?cc=<email address>,<email address>,...&bcc=<email address>,<email address>,...&subject=<subject text>&body=<body text>
                    // Get email
                    val prefix = ":"
                    // Example: "mailto:x?subject=Hi&body=Yo" gives the address "x", the subject
                    // "Hi" and the body "Yo". A missing subject or body gives "", and nothing is
                    // URL-decoded.
                    val email = url.substringAfter(prefix).substringBefore("?")
                    // Get title
                    val titlePrefix = "subject="
                    val titleSuffix = "&"
                    val emailTitle = url.substringAfter(titlePrefix, "").substringBefore(titleSuffix)
                    // Get body
                    val bodyPrefix = "body="
                    val bodySuffix = "&"
                    val body = url.substringAfter(bodyPrefix, "").substringBefore(bodySuffix)

                    IntentUtils.sendEmail(activity, email, emailTitle, body)
                }
                url.startsWith("tel:") -> {
                    // Everything after the first colon is dialled as given.
                    val phoneNumber = url.substringAfter(":")
                    PhoneCallHelper.callPhone(activity, phoneNumber)
                }
                else -> {
                    var tempUrl = if (url.startsWith(httpPrefix) || url.startsWith(httpsPrefix)) url else "$httpPrefix$url"

                    // Pages of the app builder get the app identity as query parameters
                    if (tempUrl.contains(appDomain)) {
                        // Starts the parameters with "?" when the URL has no query yet, and with
                        // "&" when it does. Example: ".../page" becomes
                        // ".../page?appname=...&apptribe=...&native_browser=0".
                        tempUrl += if (tempUrl.contains("?")) "&" else "?"

                        tempUrl += "$appNameParam="
                        // The app name is form-encoded as UTF-8, so spaces become "+". The tribe
                        // value below is appended without encoding.
                        tempUrl += URLEncoder.encode("Maple Lodge Resorts", "UTF-8")
                        tempUrl += "&"

                        tempUrl += "$appTribeParam="
                        tempUrl += "maplelodgeresorts"
                        tempUrl += "&"

                        tempUrl += "$nativeBrowserParam="
                        // The flag is 1 when the link is about to leave the app through
                        // ACTION_VIEW, and 0 when it opens in WebViewFragment.
                        tempUrl += if (forceInnerWebviewMethod) "1" else "0"
                    }

                    if (!forceInnerWebviewMethod) {
                        val tag = WebViewFragment.FRAGMENT_TAG
                        // A blank title is shown as "Web".
                        val fragmentTitle = if (title.isBlank()) "Web" else title
                        replaceFragment(activity, WebViewFragment.newInstance(tempUrl, fragmentTitle, fadeTransition), tag, Transition.FROM_LEFT_TO_RIGHT, false)
                    } else {
                        try {
                            // Any exception from starting the viewer, such as having no app that
                            // can handle the link, is dropped without a message.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl)))
                        } catch (ignored: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * Avoids repeating the maker's name: a model that already starts with the manufacturer is used
     * alone. Example: "acme" with model "X1" gives "Acme X1", and with model "acme X1" it also
     * gives "Acme X1". The startsWith check is case-sensitive.
     */
    @Suppress("DEPRECATION")
    fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    /**
     * getPackageInfo throws when the Facebook app is not installed, and the catch then falls back
     * to the web page for the same id.
     */
    fun facebookIntent(context: Context, profileId: String): Intent {
        return try {
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$profileId"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/$profileId"))
        }
    }

    /**
     * With the Instagram app installed, the https profile link is pinned to that package so it
     * opens in the app. Otherwise a plain web link is used.
     */
    fun instagramIntent(context: Context, profileId: String): Intent {
        return try {
            context.packageManager.getPackageInfo("com.instagram.android", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/$profileId")).apply { `package` = "com.instagram.android" }
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$profileId"))
        }
    }
}
