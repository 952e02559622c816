/*
 * Helpers for activities and fragments that send runtime permission requests, hide the soft
 * keyboard when a non-text view is touched, and pop a fragment back stack to a named entry. The
 * public request functions collect missing permissions into a local list through the private
 * addMissingPermission overloads, then pass that list to requestPermissions. The touch listeners
 * call hideSoftKeyboard on each touch, and the back-stack helper stands alone.
 */
package com.mirivia.app720.util2

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.base.LocationBaseActivity

/**
 * Adds the permission to the list whenever it is not granted. Returns false only when it is
 * missing and the platform says no rationale should be shown, which happens both before the first
 * request and after the user chose not to be asked again.
 */
@TargetApi(Build.VERSION_CODES.M)
private fun AppCompatActivity.addMissingPermission(listPermissionsNeeded: MutableList<String>, permission: String): Boolean {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(permission)
        if (!shouldShowRequestPermissionRationale(permission)) return false
    }
    return true
}

/**
 * Same rule as the activity overload, but the grant check goes through the host activity, so
 * activity!! throws if the fragment is not attached.
 */
@TargetApi(Build.VERSION_CODES.M)
private fun Fragment.addMissingPermission(listPermissionsNeeded: MutableList<String>, permission: String): Boolean {
    if (activity!!.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(permission)
        if (!shouldShowRequestPermissionRationale(permission)) return false
    }
    return true
}

/**
 * Returns null when nothing has focus, otherwise the result of hideSoftInputFromWindow.
 */
fun AppCompatActivity.hideSoftKeyboard():  Boolean? {
    val focusedView = currentFocus
    if(focusedView != null) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        return inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
    }
    return null
}
@SuppressLint("ClickableViewAccessibility")
fun AppCompatActivity.hideSoftKeywordWhenTouch(view: View) {
    //Set up touch listener for non-text box views to hide keyboard.
    if (view !is EditText) {
        // Replaces any touch listener already on the view; returning false leaves the event
        // unconsumed, so clicks and scrolling still work.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hideSoftKeyboard()
                return false
            }
        })
    }

    //If a layout container, iterate over children and seed recursion.
    if (view is ViewGroup) {
        // Only children present now get a listener; views added later do not.
        for (i in 0 until view.childCount) {
            val innerView = view.getChildAt(i)
            hideSoftKeywordWhenTouch(innerView)
        }
    }
}

fun FragmentManager.popStackUntilSpecificFragment(tag: String, allowStateLoss: Boolean, inclusive: Boolean = false): Boolean {
    // For the home tag the whole stack is cleared. The range is fixed at the starting count, so 3
    // entries give three pops, queued when inclusive is false and immediate when it is true.
    if (tag == HomeFragment.tag) {
        for (i in 0 until backStackEntryCount) {
            if (inclusive)
                popBackStackImmediate()
            else popBackStack()
        }
        return true
    }
    if (backStackEntryCount > 0) {
        var found = false
        // Scans from the top entry down and stops at the first name equal to tag, ignoring case;
        // unnamed entries never match.
        for (entry_it in backStackEntryCount - 1 downTo 0) {
            val entry = getBackStackEntryAt(entry_it)
            val name = entry.name
            if (name == null || !name.equals(tag, ignoreCase = true))
                continue
            found = true
            break
        }

        if (found) {
            if (!allowStateLoss)
                // inclusive picks the flag here, and the flag decides whether the matched
                // entry itself is popped. allowStateLoss only chooses between a queued pop and an
                // immediate one.
                popBackStack(tag, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
            else
                popBackStackImmediate(tag, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
        }
        // When the stack is empty or nothing matches, the result is false and nothing is popped.
        return found
    } else
        return false
}

@TargetApi(Build.VERSION_CODES.M)
fun AppCompatActivity.requestPermissionsCamera(requestCode: Int) {
    // Only listPermissionsNeeded reaches requestPermissions; if it stays empty, no request is
    // made.
    val listPermissionsNotPresent  = ArrayList<String>()
    val listPermissionsNeeded = ArrayList<String>()

    if (!addMissingPermission(listPermissionsNeeded, Manifest.permission.CAMERA)) listPermissionsNotPresent.add("CAMERA\n")

    if (listPermissionsNeeded.size > 0) {
        if (listPermissionsNotPresent.size > 0) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), requestCode)
        } else
            requestPermissions(listPermissionsNeeded.toTypedArray(), requestCode)
    }
}

@TargetApi(Build.VERSION_CODES.M)
fun Fragment.requestPermissionsCamera(requestCode: Int) {
    val listPermissionsNotPresent  = ArrayList<String>()
    val listPermissionsNeeded = ArrayList<String>()

    if (!addMissingPermission(listPermissionsNeeded, Manifest.permission.CAMERA)) listPermissionsNotPresent.add("CAMERA\n")

    if (listPermissionsNeeded.size > 0) {
        if (listPermissionsNotPresent.size > 0) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), requestCode)
        } else
            requestPermissions(listPermissionsNeeded.toTypedArray(), requestCode)
    }
}

/**
 * Fine and coarse location are checked separately, so the request holds whichever are missing,
 * under LocationBaseActivity's request code.
 */
fun AppCompatActivity.requestPermissionsGPS() {
    val listPermissionsNotPresent  = ArrayList<String>()
    val listPermissionsNeeded = ArrayList<String>()

    if (!addMissingPermission(listPermissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION)) listPermissionsNotPresent.add("GPS - fine location\n")

    if (!addMissingPermission(listPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) listPermissionsNotPresent.add("GPS - fine coarse\n")

    if (listPermissionsNeeded.size > 0) {
        if (listPermissionsNotPresent.size > 0) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), LocationBaseActivity.permissionRequestCode)
        } else
            requestPermissions(listPermissionsNeeded.toTypedArray(), LocationBaseActivity.permissionRequestCode)
    }
}
