package com.mirivia.app720.app.features.audio

/**
 * The audio of a sheet as the players know it: the stream URL and title, the sheet it belongs to
 * (opened again from the floating player) and its duration in milliseconds, null when unknown.
 */
data class AudioInfo(
    val url: String,
    val title: String,
    val sheetId: String,
    val sheetName: String?,
    val categoryId: String?,
    val duration: Int?
)
