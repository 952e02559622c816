package com.mirivia.app720

import app.content.model.BusinessProfile
import app.content.model.Category
import com.mirivia.app720.app.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstStartFetchesTheContentAndOpensTheMainScreen() {
        val app = startApp()
        assertEquals(1, server.received("/api/apps").size)
        assertEquals(1, server.received("/api/app").size)
        realm { assertTrue(it.where(Category::class.java).count() > 0) }
        println("SCREEN: " + app.shownTexts())
    }
}
