/*
 * Contract for things that report availability and an optional, nullable label.
 */
package com.mirivia.app720.app.g

interface Source {
    fun isAvailable(): Boolean
    fun getLabel(): String?
}
