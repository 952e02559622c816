/*
 * Serves as the base for an activity-bound observer that shows the user's account state in the
 * navigation drawer. bindViews looks up the account-related menu items and the drawer header's
 * image and text views, and stores them in lateinit fields. Subclasses read these fields when they
 * implement the menu refresh, account deletion, logout and connect/disconnect callbacks. bindViews
 * must run before any of these fields is read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.mirivia.app720.app.features

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.navigation.NavigationView

abstract class UserLifecycle(val activity: AppActivity): LifecycleObserver {

    /**
     * Managed by Abstract Class
     */
    lateinit var menuItemDrawerUserConnectDisconnect: MenuItem
    lateinit var menuItemDrawerHistoryOrders: MenuItem
    lateinit var menuItemDrawerAskAccountInfo: MenuItem
    lateinit var menuItemDrawerDeleteMyAccount: MenuItem

    // Pointer on Header Menu Drawer
    lateinit var imageViewHeaderUser: ImageView
    lateinit var textViewHeaderUserName: TextView
    lateinit var textViewHeaderUserEmail: TextView

    abstract fun updateMenu()
    abstract fun refresh()

    abstract fun onAccountDeleted()

    abstract fun onUserLogout()

    abstract fun onUserConnected()
    abstract fun onUserDisconnected()

    fun bindViews() {
        /*
            ***************************************
            MENU INIT
            ***************************************
         */
        val navigationMenu = activity.findViewById<NavigationView>(ViewIds.navigationView).menu
        // The account section is made visible here; the other items looked up keep whatever
        // visibility they already have.
        navigationMenu.findItem(R.id.menu_compte).isVisible = true
        menuItemDrawerAskAccountInfo = navigationMenu.findItem(R.id.menu_ask_account_info)
        menuItemDrawerDeleteMyAccount = navigationMenu.findItem(R.id.menu_delete_my_account)

        // also makes the connect/disconnect item visible while still storing it in the field.
        menuItemDrawerUserConnectDisconnect = navigationMenu.findItem(R.id.menu_user).also { it.isVisible = true}
        menuItemDrawerHistoryOrders = navigationMenu.findItem(R.id.menu_orders_history)
        navigationMenu.findItem(R.id.menu_collecto_courses_history)

        /*
         ***************************************
         USER INIT
         ***************************************
        */
        activity.findViewById<NavigationView>(ViewIds.navigationView).getHeaderView(0).apply{
            // The header's first view holds the user picture, name and email fields.
            imageViewHeaderUser = findViewById<ImageView>(R.id.imageViewUser).apply{
                // mutate gives this drawable its own state, so the white tint doesn't spread to
                // other users of the same resource. SRC_ATOP paints white only over opaque pixels.
                drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
            textViewHeaderUserName = findViewById<TextView>(R.id.textViewUserName)
            textViewHeaderUserEmail = findViewById<TextView>(R.id.textViewUserEmailAddress)
        }
    }
}
