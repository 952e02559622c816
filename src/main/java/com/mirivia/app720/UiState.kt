/*
 * Sealed UI state with two cases: a failure carrying a title and content, and a titled notice.
 */
package com.mirivia.app720

sealed class UiState<T : Any> {
    class Failure<T : Any>(exception: Exception, val title: String, val content: String) : UiState<T>()
    class Notice<T : Any>(flag: Boolean = true, val title: String, val messageRes: Int? = null) : UiState<T>()
}
