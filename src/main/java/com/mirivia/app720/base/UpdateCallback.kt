/*
 * BaseActivity.getAppUpdate notifies this when a first download fails.
 */
package com.mirivia.app720.base

interface UpdateCallback {
    fun onUpdate(appId: Long, updateTime: Long)
}
