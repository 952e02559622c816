/*
 * Starts an unfiltered Realm query over every stored User object.
 */
package app.data.dao

import app.content.model.User

import io.realm.Realm

fun Realm.queryUserConnected() = where(User::class.java)
