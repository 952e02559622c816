package com.mirivia.app720.helper

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Tag
import org.jsoup.safety.Whitelist

object HtmlSanitizer {
    private val TAG: String = "ImioHelper"

    /**
     * Runs on markup that has already been cleaned, so it only sees whitelisted tags.
     */
    private fun fixBoldListItems(html: String): String {
        val doc: Document = Jsoup.parse(html)
        for (el: Element in doc.B0("*")) {
            val text: String = el.F0()
            //Fix cases when bold tags are placed directly after list item.
            if (el.tag() == Tag.valueOf("b")) {
                val elPrev: Element? = el.E()
                if (elPrev != null && elPrev.tag() == Tag.valueOf("li")) {
                    val elPrevParent: Element? = elPrev.E()
                    // The rewrap applies only when elPrevParent is null or is not a ul.
                    if (elPrevParent == null || elPrevParent.tag() != Tag.valueOf("ul")) { //prev parent(ul) not found
                        el.H()
                        val elP: Element = Element("p")
                        el.c0(elP)
                        elP.c0(elPrev)
                    }
                }
            }

            //Fix cases when empty tags still present
            if (text.isBlank() && el != null) {
                if (el.E() == null
                        || el.E()?.tag() != Tag.valueOf("p") && el.E()?.tag() != Tag.valueOf("span")) {
                    el.H()
                }
            }
        }
        return doc.outerHtml()
    }

    fun sanitize(html: String): String {

        Whitelist()
        // Starts from the simpleText baseline and adds tags and attributes on top of it.
        val whitelist: Whitelist = Whitelist.simpleText()
        whitelist.g("u")
        whitelist.g("div")
        whitelist.g("span")
        whitelist.g("table")
        whitelist.g("tbody")
        whitelist.g("tr")
        whitelist.b("br")
        whitelist.b("b")
        whitelist.b("a")
        whitelist.b("p")
        whitelist.b("li")
        whitelist.b("ul")
        whitelist.b("h2")
        whitelist.a(":all", "href")
        // Wrapping the fragment in a full skeleton puts it inside body, which is the only part
        // passed to clean.
        val htmlLoaded: Document = Jsoup.parse("<html><head></head><body>$html</body></html>")
        for (el: Element in htmlLoaded.B0("*")) {
            // Exceptions are logged per element so one failure does not stop pruning of the rest.
            try {
                val text: String = el.F0()
                if (text.isBlank() && el != null) {
                    if (el.E() == null || el.E()?.tag() != Tag.valueOf("p") && el.E()?.tag() != Tag.valueOf("span")) {
                        el.H()
                    }
                }
            } catch (e: Exception) {
                l.a.a.a(TAG).b("Exception : ${e.message}");
            }

        }
        val htmlCleaned: String = Jsoup.clean(htmlLoaded.body().outerHtml(), whitelist)
        // The bold and list fix runs after cleaning, so structure it adds is not stripped again.
        return fixBoldListItems(htmlCleaned)
    }
}
