package com.mirivia.app720.app.features.sheetimages

import com.github.kittinunf.fuel.core.Response
import java.io.File
import java.net.URL

// Download destination that always writes into the given file
internal class TempFileResponse(private val file: File) : (Response, URL) -> File {
    /**
     * The response and URL are ignored, so the target file is chosen only by whoever creates this
     * instance.
     */
    override fun invoke(httpRes: Response, url: URL): File {

        return file
    }
}
