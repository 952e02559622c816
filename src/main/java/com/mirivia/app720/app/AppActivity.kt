/*
 * Hosts the app's main screen: a drawer, a toolbar with action items and one fragment container,
 * whose toolbar and menus are reshaped whenever the back stack or the profile changes. Links
 * arriving by intent go through handleIntent into openLink. A link whose target is not yet in the
 * local database is held in pendingLink until onAppUpdateStateChanged reports SUCCESS_UPDATE and
 * replays it. The business profile is read from Realm through getAppPreferences and cached while
 * the Realm object stays valid. onCreate must run before onStart, because the drawer menu items it
 * assigns are the ones that the Realm change listeners registered in onStart toggle.
 */
package com.mirivia.app720.app

import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
import app.download.groupsAllowed as isAllowedByGroups
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.app720.BaseApplication.AppMode
import com.mirivia.app720.DownloadResult
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.UserLifecycle
import com.mirivia.app720.app.features.address.CartFragment
import com.mirivia.app720.app.features.audio.AudioPlayer
import com.mirivia.app720.app.features.audio.FloatingAudioView
import com.mirivia.app720.app.features.categories.CategoriesFragment
import com.mirivia.app720.app.features.geofence.GeofenceViewModel
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.map.MapSheetFragment
import com.mirivia.app720.app.features.navigation.Feature
import com.mirivia.app720.app.features.navigation.FeatureImpl
import com.mirivia.app720.app.features.r.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheetimages.ImagesSheetFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.app720.app.g.Dismissable
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.base.Dismissible
import com.mirivia.app720.base.LocationBaseActivity
import com.mirivia.app720.features.fix.ViewPagerFixed
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.PhoneCallHelper
import com.mirivia.app720.notification.NotificationLinkHandler.Companion as NotificationIntents
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.setCountOrGone
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import app.content.model.BusinessProfile
import app.content.model.CartItem
import app.content.model.ContentItem
import app.content.model.Message
import app.content.model.Stat
import app.download.groupsAllowed
import app.download.groupsAllowedForCartItems
import app.download.queryAppPreference
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_app.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

class AppActivity : LocationBaseActivity(), FragmentManager.OnBackStackChangedListener, NavigationView.OnNavigationItemSelectedListener {
    companion object {
        /**
         * Used as the exception text when no profile row can be found.
         */
        private const val PREFERENCES_MESSAGE = "Les préférences de l'app devraient toujours être accessible !"
        private const val TAG2 = "AppActivity"

        /**
         * Returns the same text that getAppPreferences throws with when the profile is missing.
         */
        fun getPreferences() = PREFERENCES_MESSAGE

        /**
         * Builds an intent to this activity. Extras are added only when linkType is non-null, and
         * then linkValue is stored too, even when null. linkType goes under getLinkIdKey and
         * linkValue under getLinkTypeKey, the same pairing that handleIntent, onCreate and
         * onSaveInstanceState read back.
         */
        fun createIntent(context: Context, linkType: String?, linkValue: String?): Intent {
            val intent = Intent(context, AppActivity::class.java)
            linkType?.run {
                intent.putExtra(BaseActivity.getLinkIdKey(), this)
                intent.putExtra(BaseActivity.getLinkTypeKey(), linkValue)
            }
            return intent
        }
    }

    /**
     * Each format is built on first access with the default locale of that moment; a locale change
     * afterwards does not alter an instance that is already built.
     */
    val mediumDateFormat: DateFormat by lazy { SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault()) }
    val longDateFormat: DateFormat by lazy { SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault()) }
    val shortDateFormat: DateFormat by lazy { SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()) }
    private val dateFormat by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    private val dateTimeFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    /**
     * Assigned in onCreate and read by onBackStackChanged, which onStart also calls directly.
     */
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle

    lateinit var menuEstablishment: MenuItem

    /**
     * Returns updateLifecycle, which stays null until onCreate builds it.
     */
    fun updateLifecycleOrNull() = updateLifecycle

    /**
     * Set only in the normal-flavor branch of onCreate; onNavigationItemSelected calls it through
     * ?., so the user drawer actions do nothing while it is null.
     */
    private var userLifecycle: UserLifecycle? = null
    var updateLifecycle: App360UpdateLifecycle? = null

    /**
     * Cache behind getAppPreferences; replaced by setAppPreferences or by any fresh query that
     * getAppPreferences runs.
     */
    private var cachedAppPreferences: BusinessProfile? = null

    /**
     * Besides replacing the cache, this recomputes toolbar item visibility for the current
     * fragment, so flags such as isOutdoor take effect without waiting for a back stack change.
     */
    fun setAppPreferences(businessProfile: BusinessProfile) {
        cachedAppPreferences = businessProfile
        updateMenuForFragment()
    }

    /**
     * Set from outside through setAudioController. onCreate registers the floating audio view with
     * it only if it is already set then, and onDestroy releases it.
     */
    private var audioController: AudioPlayer? = null

    fun setAudioController(player: AudioPlayer?) {
        audioController = player
    }

    fun getAudioController() = audioController

    /**
     * Built with this activity when the activity is constructed; handleIntent hands it every
     * intent before anything else, and onDestroy releases it.
     */
    var appFeatureController: Feature = FeatureImpl(this)

    fun getNavigationFeature(): Feature = appFeatureController

    /**
     * Link from an intent that openLink could not resolve; it is replayed once and cleared on
     * SUCCESS_UPDATE.
     */
    var pendingLink: Pair<String, String?>? = null
        private set
    /**
     * Last link that openLink handled; saved in onSaveInstanceState and compared in onCreate so a
     * recreated activity does not open it again.
     */
    private var linkType: String? = null
    private var linkValue: String? = null

    /**
     * On SUCCESS_DOWNLOAD, updates are switched off and the timeout timer stopped before the
     * activity finishes and openLinkActivity runs. On SUCCESS_UPDATE, downloads resume and a
     * waiting link is opened. Every other state only re-enables updates.
     */
    override fun onAppUpdateStateChanged(appUpdateState: DownloadResult, totalSize: Long) {
        Timber.tag(TAG2).d("AppUpdateState : $appUpdateState")
        when (appUpdateState) {
            DownloadResult.SUCCESS_DOWNLOAD -> {
                //Disable updates
                updateLifecycle?.updatesEnabled = false
                //Stop timeout timer
                updateLifecycle?.stopTimer()
                finish()
                openLinkActivity()
            }
            DownloadResult.SUCCESS_UPDATE -> {
                //Download updates again
                updateLifecycle?.updatesEnabled = true
                //Resume downloads
                updateLifecycle?.resumeDownloads()
                //Open the link that was waiting for the update
                pendingLink?.also {
                    // isFromIntent is false here, so a link that still cannot be resolved is
                    // dropped rather than queued again. Example: sheet "42" is still missing after
                    // the update, handled stays false, nothing is queued, and pendingLink is set
                    // to null on the next line.
                    openLink(linkType = it.first, value = it.second, isFromIntent = false)
                    pendingLink = null
                }

            }
            else ->                 {
                // Failures and other states do not replay pendingLink, so a queued link waits for
                // a later SUCCESS_UPDATE.
                updateLifecycle?.updatesEnabled = true
            }
        }

    }

    /**
     * Download progress is ignored.
     */
    override fun onUpdate(downloaded: Long, total: Long) {}

    /**
     * Kept so that onStop can dismiss the quit dialog if it is still showing.
     */
    private var quitDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads the profile before any view is built; if no profile row exists this throws
        // IllegalStateException and creation stops before the layout is set.
        getAppPreferences()

        setContentView(R.layout.activity_app)

        appFeatureController.onDetach(this)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Shows the plain app name first; onBackStackChanged later replaces it with a bold version
        // at the root of the stack.
        findViewById<TextView>(ViewIds.textViewToolbarTitle).apply {
            text = getAppPreferences().appName
        }

        // The floating view is attached as a listener only if audioController is already set at
        // this point; a controller set later through setAudioController is not given this view
        // here.
        val audioView = findViewById<FloatingAudioView>(ViewIds.floatingAudioView)
        audioView.setup(this)
        audioController?.addListener(audioView)

        myPreferenceManager.getUserUuid()
        // Every back stack change from now on refreshes the toolbar and menus through
        // onBackStackChanged.
        supportFragmentManager.addOnBackStackChangedListener(this)

        // HomeFragment is added only when the container is empty; after recreation the fragment
        // manager restores the previous fragment, so no second home screen is stacked. It is not
        // added to the back stack, so it is the root on which back presses end.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {

            supportFragmentManager.beginTransaction().also { fragmentTransaction ->
                fragmentTransaction.replace(R.id.fragment_container, HomeFragment(), HomeFragment.tag)
                fragmentTransaction.commit()
            }
        }

        // The primary color parsed from the profile tints the toolbar and the drawer header;
        // applyThemeColors can later set a different toolbar background for the negative header
        // style.
        val colorPrimary = ColorParser.parseColor(getAppPreferences())
        toolbar.setBackgroundColor(colorPrimary)

        navigationView.setNavigationItemSelectedListener(this)

        navigationView.getHeaderView(0).setBackgroundColor(colorPrimary)

        navigationView.menu.apply {
            findItem(R.id.menu_change_establishment).setVisible(false)

            // The share item is shown only when the share link string is not blank.
            findItem(R.id.share_app).setVisible(!"http://share.example/app".isBlank())

            // These drawer items are kept in fields so that the Realm listeners started in onStart
            // can toggle their visibility.
            menuEstablishment = findItem(R.id.menu_establishment)

            menuItemInfoApp = findItem(R.id.info_app)

            // The survey icon gets a fixed orange tint.
            menuItemDrawerWidgetSurvey = findItem(R.id.menu_survey).apply {
                icon.setColorFilter(Color.parseColor("#FF9F00"), PorterDuff.Mode.SRC_ATOP)
            }

            menuItemLang = findItem(R.id.menu_lang)

            menuItemGameResults = findItem(R.id.menu_game_results).apply {
                // mutate() gives this icon its own drawable state before the pink tint is applied.
                icon.mutate()
                        .setColorFilter(ContextCompat.getColor(this@AppActivity, R.color.game_pink), PorterDuff.Mode.SRC_ATOP)
            }
        }

        // The toggle subclass hides the soft keyboard each time the drawer closes, so a keyboard
        // raised while the drawer was open does not stay over the content.
        actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                this@AppActivity.hideSoftKeyboard()
            }
        }
        drawerLayout.addDrawerListener(actionBarDrawerToggle)

        // The screen starts in hamburger mode; onBackStackChanged switches between this and
        // back-arrow mode.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBarDrawerToggle.isDrawerIndicatorEnabled = true
        actionBarDrawerToggle.syncState()
        supportActionBar!!.setHomeButtonEnabled(false)

        val flavor = "normal"

        // Picks the flavor setup by comparing with AppMode enum names; with flavor set to normal,
        // the UserApp360Lifecycle observer is registered and appFeatureController.onAttach is not
        // called.
        if (flavor == AppMode.normal.name) {
            userLifecycle = UserApp360Lifecycle(this@AppActivity).also {
                lifecycle.addObserver(it)
            }

        } else if (flavor == AppMode.modecollecto.name) {
            appFeatureController.onAttach(this@AppActivity)
        }

        updateLifecycle = App360UpdateLifecycle(this).also {
            lifecycle.addObserver(it)
        }

        lifecycle.addObserver(CronLifecycle(this))

        // This factory builds only GeofenceViewModel, passing this activity; asking it for any
        // other class throws IllegalArgumentException.
        val geofenceViewModelFactory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (!modelClass.isAssignableFrom(GeofenceViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
                @Suppress("UNCHECKED_CAST")
                return GeofenceViewModel(this@AppActivity) as T
            }
        }
        // The returned model is not used; the call creates the view model and keeps it in this
        // activity's ViewModelStore, so it survives configuration changes.
        ViewModelProvider(this, geofenceViewModelFactory).get(GeofenceViewModel::class.java)

        // Restores the last handled link; both values are null on a fresh start.
        linkType = savedInstanceState?.getString(BaseActivity.getLinkIdKey())
        linkValue = savedInstanceState?.getString(BaseActivity.getLinkTypeKey())

        //If intent is our currently consuming intent
        val intentLinkType = intent?.getStringExtra(BaseActivity.getLinkIdKey())
        val intentLinkValue = intent?.getStringExtra(BaseActivity.getLinkTypeKey())

        // If the intent still carries the link handled before recreation, its extras are removed
        // so handleIntent does not open it again. Example: sheet "42" was opened, then the device
        // rotates; saved state and intent both hold the sheet type and "42", so the extras go and
        // handleIntent finds no link type.
        if (intentLinkType != null && intentLinkType == linkType && intentLinkValue == linkValue) {
            intent.removeExtra(BaseActivity.getLinkIdKey())
            intent.removeExtra(BaseActivity.getLinkTypeKey())
        }

        handleIntent(intent)
    }

    /**
     * Order matters: the feature controller sees the raw intent first, then a payment return URI
     * shows its dialog, then link extras go to openLink. Called from onCreate and onNewIntent.
     */
    private fun handleIntent(intent: Intent?) {

        //If we have a specific navigation intent for the app we just give it to it, it will handle navigation fully
        appFeatureController.onNewIntent(intent)

        val intentData = intent?.data
        //Show thank you popup dialog if payment was successful
        if (intentData != null && intentData.host == "payment") {
            if (intentData.getQueryParameter("status") == "paid") {
                CartTotalHelper.showOrderCompleteDialog(this)
            } else {
                MaterialDialog.Builder(this).also {
                    it.content(getString(R.string.error))
                    it.iconRes(R.drawable.ic_error_outline_black_24dp)
                    it.positiveText(android.R.string.ok)
                    it.show()
                }
            }
        }

        val intentLinkType = intent?.getStringExtra(BaseActivity.getLinkIdKey())

        // Empty types and the notification none type are skipped; isFromIntent is true, so an
        // unresolved link is queued in pendingLink.
        if (intentLinkType != null && intentLinkType.isNotEmpty() && intentLinkType != NotificationIntents.getNoneType()) {
            openLink(linkType = intentLinkType, value = intent?.getStringExtra(BaseActivity.getLinkTypeKey()), isFromIntent = true)
        }
    }

    /**
     * Opens a screen only when its target exists locally. Sheet and gallery links open the sheet,
     * category links the category, and message links the message only when its groups allow it. A
     * survey link opens the gallery when at least one Stat exists and ignores value. For the first
     * three kinds a null value counts as handled though nothing opens; unknown types are never
     * handled.
     */
    fun openLink(linkType: String, value: String?, isFromIntent: Boolean) {
        var handled = false

        if (linkType == NotificationIntents.getSheetType() || linkType == NotificationIntents.getGalleryType()) {
            if (value != null) {
                // If the sheet is not in Realm, handled stays false and an intent link waits in
                // pendingLink for an update that may bring the sheet.
                if (dao.sheetRepository.querySheetById(value).findFirst() != null) {
                    OnClickManager.openSheet(this, value, null)
                    handled = true
                }
            } else {
                handled = true
            }
        } else if (linkType == NotificationIntents.getCategoryType()) {
            if (value != null) {
                if (dao.categoryRepository.findCategory(value) != null) {
                    OnClickManager.openCategoryById(this, value)
                    handled = true
                }
            } else {
                handled = true
            }
        } else if (linkType == NotificationIntents.getMessageType()) {
            if (value != null) {
                val message = dao.messageQueries.queryMessageById(value).findFirst() as Message?
                //Only messages visible to the user's groups are opened
                if (message != null && message.isAllowedByGroups()) {
                    OnClickManager.openMessage(this, value)
                    handled = true
                }
            } else {
                handled = true
            }
        } else if (linkType == NotificationIntents.getSurveyType()) {
            if (dao.statQueries.findAllSorted().findFirst() != null) {
                OnClickManager.openGallery(this)
                handled = true
            }
        }

        // Only handled links are recorded, so onSaveInstanceState keeps the last link opened, not
        // the last one attempted.
        if (handled) {
            this.linkType = linkType
            linkValue = value
        }
        //Keep the link until the app update is done
        if (!handled && isFromIntent) {
            // A new unhandled intent link overwrites any earlier pendingLink, so only the latest
            // one waits.
            pendingLink = Pair(linkType, value)
        }
    }

    /**
     * Compares by identity with the fragment now in the container.
     */
    fun isCurrentFragment(fragment: Fragment): Boolean {
        return supportFragmentManager.findFragmentById(R.id.fragment_container) == fragment
    }

    /**
     * Saves the last handled link under the same keys createIntent uses, so onCreate can match it
     * against the intent that comes back with the recreated activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(BaseActivity.getLinkIdKey(), linkType)
        outState.putString(BaseActivity.getLinkTypeKey(), linkValue)
    }

    /**
     * Live query results are kept in fields so that their change listeners can be removed later
     * and so the results stay referenced while listening.
     */
    private var surveyQuestionsResults: RealmResults<Stat>? = null
    private var sheetsAboutResults: RealmResults<ContentItem>? = null
    private var cartItemsResults: RealmResults<CartItem>? = null
    private var gamesResults: RealmResults<ContentItem>? = null

    lateinit var menuItemInfoApp: MenuItem
    lateinit var menuItemDrawerWidgetSurvey: MenuItem
    lateinit var menuItemLang: MenuItem
    lateinit var menuItemGameResults: MenuItem

    /**
     * Runs the cart query asynchronously; on each change the badge gets the sum of quantity over
     * items that pass groupsAllowedForCartItems, e.g. quantities 2 and 3 with only the first
     * allowed give 2. Old listeners are removed first so repeated onStart calls do not stack them.
     * While cartMenuItem is still null, before onCreateOptionsMenu, the update is skipped.
     */
    fun observeCartItems() {
        cartItemsResults?.removeAllChangeListeners()

        val results = dao.realm.where(CartItem::class.java).findAllAsync()

        results.addChangeListener { collection, _ ->
            cartMenuItem?.actionView?.findViewById<TextView>(R.id.notif_count)?.also {
                it.setCountOrGone(collection.groupsAllowedForCartItems().sumBy { item -> item.quantity })
            }
        }
        cartItemsResults = results
    }

    /**
     * The game results drawer item is visible only while at least one finished game exists; it
     * relies on onCreate having assigned menuItemGameResults.
     */
    fun observeGames() {
        gamesResults?.removeAllChangeListeners()

        val results = dao.sheetRepository.queryFinishedGames().findAllAsync()

        results.addChangeListener { collection, _ ->
            menuItemGameResults.isVisible = collection.size > 0
        }
        gamesResults = results
    }

    /**
     * The info item is visible only while the about query has at least one result.
     */
    fun observeSheetsAbout() {
        sheetsAboutResults?.removeAllChangeListeners()

        val results = dao.sheetRepository.queryAbout().findAllAsync()

        results.addChangeListener { collection, _ ->
            menuItemInfoApp.isVisible = collection.size > 0
        }
        sheetsAboutResults = results
    }

    /**
     * The survey item is visible only while at least one Stat exists, the same check openLink uses
     * for survey links.
     */
    fun observeSurveyQuestions() {
        surveyQuestionsResults?.removeAllChangeListeners()

        val results = dao.statQueries.findAllSorted().findAllAsync()

        results.addChangeListener { collection, _ ->
            menuItemDrawerWidgetSurvey.isVisible = collection.size > 0
        }
        surveyQuestionsResults = results
    }

    /**
     * Subscribes again each time the activity becomes visible, then calls onBackStackChanged
     * directly so toolbar state matches the fragment shown, even if the stack changed while
     * stopped.
     */
    override fun onStart() {
        super.onStart()

        observeCartItems()
        observeSheetsAbout()
        observeSurveyQuestions()
        observeGames()

        onBackStackChanged()
    }

    /**
     * Listeners are removed while stopped so Realm changes do not update menus of a hidden
     * activity; the quit dialog is dismissed so it is not left attached.
     */
    override fun onStop() {
        cartItemsResults?.removeAllChangeListeners()
        sheetsAboutResults?.removeAllChangeListeners()
        surveyQuestionsResults?.removeAllChangeListeners()
        gamesResults?.removeAllChangeListeners()

        quitDialog?.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        appFeatureController.release()
        audioController?.release()
        super.onDestroy()
    }

    /**
     * Order of handling: an open drawer is closed; at the root, a HomeFragment not on its first
     * tab goes back to tab 0, and anything else shows the quit dialog. Inside the stack,
     * SheetFragment always pops, a Dismissible fragment whose isDismissible is true stays in
     * place, and any other fragment resets orientation to portrait and pops.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (supportFragmentManager.backStackEntryCount == 0) {
                (supportFragmentManager.findFragmentById(R.id.fragment_container))?.also {
                    if (it is HomeFragment) {
                        // False when the pager is missing; with currentItem 2 it is true, so tab 0
                        // is selected and the method returns without the dialog.
                        val isNotFirstTab = it.requireView().findViewById<ViewPagerFixed>(ViewIds.viewPagerWidgets)?.currentItem?.run { this > 0
                        } ?: false
                        if (isNotFirstTab) {
                            it.requireView().findViewById<TabLayout>(ViewIds.tabLayoutWidgets)
                                    ?.getTabAt(0)?.select()
                            return
                        }
                    }
                }

                // Only the positive button finishes the activity; the dialog can be cancelled, and
                // the field lets onStop dismiss it.
                quitDialog = MaterialDialog.Builder(this).apply {
                    title(resources.getString(R.string.dialog_quit_app_content))
                    content(resources.getString(R.string.dialog_quit_app_title))
                    positiveText(resources.getString(R.string.exit))
                    onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            finish()
                        }
                    })
                    negativeText(resources.getString(android.R.string.cancel))
                    cancelable(true)
                }.show()

            } else {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

                if (fragment is SheetFragment) {
                    supportFragmentManager.popBackStack()
                } else if (fragment !is Dismissible || !fragment.isDismissible()) {
                    // Portrait is requested before popping, so the screen that returns is shown in
                    // portrait.
                    if (requestedOrientation != Configuration.ORIENTATION_PORTRAIT) {
                        requestedOrientation = Configuration.ORIENTATION_PORTRAIT
                    }

                    supportFragmentManager.popBackStack()
                }
            }
        }
    }

    /**
     * Builds the toolbar actions. The cart item uses a custom action view with a count badge, so
     * its click listener opens the reservation form itself; clicks on an action view do not reach
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.actions, menu)

        searchMenuItem = menu.findItem(R.id.action_search)

        cartMenuItem = menu.findItem(R.id.action_cart).also {
            // The cart drawable is mutated so the tint from applyThemeColors changes only this
            // copy.
            it.actionView = LayoutInflater.from(this).inflate(R.layout.tab_number, null)
            (it.actionView.findViewById<View>(R.id.background_tab) as ImageView)
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_cart)!!.mutate())
            it.actionView.setOnClickListener {
                v -> OnClickManager.openReservationForm(this)
            }

            // Initial count from the current results, or 0 if there are none; async results may
            // still be empty here, and the observeCartItems listener corrects the badge on its
            // next change.
            it.actionView?.findViewById<TextView>(R.id.notif_count)?.also { countView ->
                countView.setCountOrGone(cartItemsResults?.groupsAllowedForCartItems()?.sumBy { item -> item.quantity } ?: 0)
            }
        }

        qrCodeMenuItem = menu.findItem(R.id.action_qrcode)

        shareMenuItem = menu.findItem(R.id.action_share)

        callMenuItem = menu.findItem(R.id.action_call)

        // Visibility and tint run after every item is assigned, because both skip items that are
        // still null.
        updateMenuForFragment()
        applyThemeColors(getAppPreferences())

        return true
    }

    /**
     * Returns true for every id, including ones not listed. The search action passes whether
     * CartFragment is shown; the share action calls dismiss on the current fragment only when it
     * is Dismissable.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_cart -> OnClickManager.openReservationForm(this)
            R.id.action_search -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                val isPageCart = (fragment != null && fragment is CartFragment)

                OnClickManager.openLocalPage(this, isPageCart)
            }
            R.id.action_qrcode -> OnClickManager.openQrScanner(this)
            R.id.action_call -> PhoneCallHelper.callPhone(this, getAppPreferences().phoneNumber)
            R.id.action_share -> (supportFragmentManager.findFragmentById(R.id.fragment_container) as? Dismissable)?.dismiss()
        }

        return true
    }

    /**
     * A grant for firstRequestCode opens the QR scanner; a denial or an empty result array does
     * nothing here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == BaseActivity.firstRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            OnClickManager.openQrScanner(this)
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Reloads the profile cache, then treats the new intent the same way onCreate treats the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        getAppPreferences()

        handleIntent(intent)
    }

    /**
     * These toolbar fields stay null until onCreateOptionsMenu runs, which is why every use goes
     * through ?..
     */
    private var searchMenuItem: MenuItem? = null

    private var cartMenuItem: MenuItem? = null

    private var qrCodeMenuItem: MenuItem? = null

    var shareMenuItem: MenuItem? = null
        private set

    private var callMenuItem: MenuItem? = null

    /**
     * Applies a visibility table for the current fragment; exactly one branch runs. For example
     * HomeFragment shows call when isDelivery, search when isOutdoor and QR when isAutoConfirm,
     * and the sheet screens show the cart when isOnline. Then it swaps title and search view, may
     * force portrait, and applies a Source label.
     */
    fun updateMenuForFragment() {

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

        when {
            fragment is CartFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getAppPreferences().isOutdoor
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
            fragment is HomeFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = getAppPreferences().isDelivery
                searchMenuItem?.isVisible = getAppPreferences().isOutdoor
                qrCodeMenuItem?.isVisible = getAppPreferences().isAutoConfirm
                shareMenuItem?.isVisible = false
            }
            fragment is SheetsFragment || fragment is SheetFragment -> {
                cartMenuItem?.isVisible = getAppPreferences().isOnline
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getAppPreferences().isOutdoor
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
            fragment is CategoriesFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getAppPreferences().isOutdoor
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
            // This branch does not set shareMenuItem, so that item keeps its previous visibility.
            fragment is ImagesSheetFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = false
                qrCodeMenuItem?.isVisible = false
            }
            else -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = false
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
        }

        // Only SearchFragment shows the toolbar search view; every other fragment shows the title.
        if (fragment is SearchFragment) {
            findViewById<View>(ViewIds.searchViewToolbarSearch).visibility = View.VISIBLE
            findViewById<View>(ViewIds.textViewToolbarTitle).visibility = View.GONE
        } else {
            findViewById<View>(ViewIds.searchViewToolbarSearch).visibility = View.GONE
            findViewById<View>(ViewIds.textViewToolbarTitle).visibility = View.VISIBLE
        }

        // Forces portrait unless the fragment is ImagesSheetFragment, MapSheetFragment, or a
        // WebViewFragment whose isFromPayment is false. Example: a payment WebViewFragment is
        // still switched to portrait; a null container also is.
        if (requestedOrientation != Configuration.ORIENTATION_PORTRAIT &&
                (fragment == null || (
                        fragment !is ImagesSheetFragment &&
                                fragment !is MapSheetFragment &&
                                (fragment !is WebViewFragment || fragment.isFromPayment())))) {
            requestedOrientation = Configuration.ORIENTATION_PORTRAIT
        }

        if (fragment is Source) {
            // A null or empty label becomes null, so the toolbar keeps its current title.
            val sourceLabel = fragment.getLabel().let if_1@ {
                if (it.isNullOrEmpty()) return@if_1 null
                else return@if_1 it
            }
            if (sourceLabel != null) {
                findViewById<TextView>(ViewIds.textViewToolbarTitle).text = sourceLabel
            }
            // When isAvailable returns true, the fragment is popped right away.
            if (fragment.isAvailable()) supportFragmentManager.popBackStack()
        }
    }

    /**
     * Chooses one of two schemes by headerStyle. The negative style uses a white bar, icons in the
     * primary color and black text; any other style uses a primary-colored bar with white icons
     * and text. The status bar follows the bar color.
     */
    fun applyThemeColors(appPreferences: BusinessProfile) {
        var barColor: Int
        var foreColor: Int
        var textColor: Int

        if (appPreferences.headerStyle == BusinessProfile.negativeStyles) {
            foreColor = ColorParser.parseColor(appPreferences)
            textColor = Color.BLACK

            barColor = Color.WHITE
            // Below M the light-status-bar flag does not exist, so a black status bar is used
            // there and the white system icons stay readable; from M on the bar is white with the
            // flag set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.apply {
                        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                    window.statusBarColor = Color.WHITE
                } else {
                    window.statusBarColor = Color.BLACK
                }
            }
        } else {
            foreColor = Color.WHITE
            textColor = Color.WHITE
            barColor = ColorParser.parseColor(appPreferences)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = barColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // True only when the flag is already set, so the xor clears it and never turns
                    // it on.
                    if (window.decorView.systemUiVisibility == (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)) {
                        window.decorView.apply {
                            systemUiVisibility = systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        }
                    }
                }
            }
        }

        toolbar.setBackgroundColor(barColor)
        toolbar.navigationIcon?.apply {
            setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<TextView>(ViewIds.textViewToolbarTitle).setTextColor(textColor)

        // Tints the search view's inner parts looked up by the appcompat child ids; the casts
        // throw if a view is missing.
        findViewById<SearchView>(ViewIds.searchViewToolbarSearch).apply {
            background.setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
            (findViewById<View>(R.id.search_src_text) as EditText).apply {
                setTextColor(textColor)
                setHintTextColor(foreColor)
                hint
            }
            (findViewById<View>(R.id.search_close_btn) as ImageView).also {
                it.setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
            }
            (findViewById<View>(R.id.search_mag_icon) as ImageView).apply {
                setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        searchMenuItem?.icon?.apply {

            setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }

        // The cart badge background is tinted through its action view, since the item has no plain
        // icon.
        cartMenuItem?.actionView?.findViewById<View>(R.id.background_tab)?.also {
            (it as? ImageView)?.setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }

        qrCodeMenuItem?.icon?.apply {
            setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }

        shareMenuItem?.icon?.apply {
            setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }
        callMenuItem?.icon?.apply {
            setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Inside the stack the toolbar shows a back arrow that calls onBackPressed; the home button is
     * disabled when preventBack holds: UserFragment shown, isVerified true and no connected user
     * row. At the root it shows the hamburger, a bold app name and profile-driven items.
     * updateMenuForFragment runs last, so its per-fragment choices override what is set here.
     */
    override fun onBackStackChanged() {
        supportFragmentManager.also {
            val backStackEntryCount = it.backStackEntryCount
            val appPreferences = getAppPreferences()

            if (backStackEntryCount > 0) {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                actionBarDrawerToggle.isDrawerIndicatorEnabled = (false)

                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                val preventBack = fragment is UserFragment
                        && appPreferences.isVerified
                        && dao.salesHoursDao.queryConnectedUsers().findFirst() == null
                supportActionBar?.setHomeButtonEnabled(!preventBack)
                actionBarDrawerToggle.syncState()
                actionBarDrawerToggle.setToolbarNavigationClickListener {
                    onBackPressed()
                }
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                actionBarDrawerToggle.isDrawerIndicatorEnabled = (true)
                supportActionBar?.setHomeButtonEnabled(false)
                actionBarDrawerToggle.syncState()

                findViewById<TextView>(ViewIds.textViewToolbarTitle).apply {
                    val text = SpannableStringBuilder(appPreferences.appName)
                    // The bold span covers the whole name.
                    text.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    this.text = text
                }
                cartMenuItem?.isVisible = appPreferences.isOnline
                callMenuItem?.isVisible = appPreferences.isDelivery
                searchMenuItem?.isVisible = appPreferences.isOutdoor
                qrCodeMenuItem?.isVisible = appPreferences.isAutoConfirm
            }

            toolbar.navigationIcon?.apply {
                // Same foreground rule as applyThemeColors, so the arrow or hamburger matches the
                // header style after each switch.
                val foreColor = if (appPreferences.headerStyle == BusinessProfile.negativeStyles) {
                    ColorParser.parseColor(appPreferences)
                } else {
                    Color.WHITE
                }
                setColorFilter(foreColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        updateMenuForFragment()
    }

    /**
     * Each drawer id maps to one action; the user-related items go to userLifecycle and do nothing
     * while it is null. Only the legal notice and game results items close the drawer first.
     * Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            R.id.show_user_info -> {
                userLifecycle?.onAccountDeleted()
            }
            R.id.menu_user -> {
                userLifecycle?.updateMenu()
            }
            R.id.menu_delete_my_account -> {
                userLifecycle?.refresh()
            }
            R.id.menu_orders_history -> {
                userLifecycle?.onUserLogout()
            }
            R.id.menu_collecto_courses_history -> {
                userLifecycle?.onUserDisconnected()
            }
            R.id.menu_ask_account_info -> {
                userLifecycle?.onUserConnected()
            }
            R.id.menu_lang -> {
                OnClickManager.checkForUpdates(this)
            }
            R.id.share_app -> {
                OnClickManager.shareApp(this)
            }
            R.id.report_bug -> {
                OnClickManager.sendBugReport(this)
            }
            R.id.perform_crash -> {
                throw RuntimeException("Test Crash")
            }
            R.id.info_app -> {
                OnClickManager.openLastSheet(this)
            }
            R.id.mentions_legals -> {
                drawerLayout.closeDrawer(GravityCompat.START)
                OnClickManager.openUrl(this, "http://www.legal-info.example/informations-legales/", getString(R.string.legal_notice), false, false)
            }
            R.id.menu_survey -> {
                OnClickManager.openGallery(this)
            }
            R.id.menu_game_results -> {
                drawerLayout.closeDrawer(GravityCompat.START)
                OnClickManager.openGuideScreen(this)
            }
        }
        return true
    }

    /**
     * Closes the drawer only when it is open; the null check covers a missing view.
     */
    fun closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Hides the toolbar in landscape and shows it in any other orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        findViewById<Toolbar>(ViewIds.toolbar)?.apply {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    /** Callers read the profile as `appPreferences`, the cache's name: this is getAppPreferences() under it. */
    val appPreferences: BusinessProfile @JvmName("appPreferencesOrQuery") get() = getAppPreferences()

    /**
     * Example: if the cached object is deleted by a sync, isValid turns false and the profile is
     * queried again; if no row exists, IllegalStateException is thrown with PREFERENCES_MESSAGE.
     * Each fresh query result replaces the cache.
     */
    fun getAppPreferences(): BusinessProfile {
        val cached = cachedAppPreferences

        // The cached profile is used only while isValid and isLoaded are true. Otherwise it is
        // queried again and cached.
        if (cached != null && cached.isValid && cached.isLoaded) return cached

        return (dao.realm.queryAppPreference().findFirst() as BusinessProfile?
                ?: throw IllegalStateException(PREFERENCES_MESSAGE))
                .also {
                    cachedAppPreferences = it
                }
    }

    /**
     * The color is parsed again on every read; nothing is cached.
     */
    val themeColor: Int get() = ColorParser.parseColor(getAppPreferences())

}
