/*
 * Declares a single contract: implementers provide a no-argument dismiss().
 */
package com.mirivia.app720.app.g

interface Dismissable {
    fun dismiss()
}
