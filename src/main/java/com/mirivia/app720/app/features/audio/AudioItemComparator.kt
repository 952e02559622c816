/*
 * Two audio items count as the same when both url and sheetId match; two nulls match as well.
 */
package com.mirivia.app720.app.features.audio

object AudioItemComparator {
    fun areSameAudio(a1: AudioInfo?, a2: AudioInfo?): Boolean {
        return a1?.url == a2?.url && a1?.sheetId == a2?.sheetId
    }
}
