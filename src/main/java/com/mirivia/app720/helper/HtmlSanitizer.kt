/*
 * Reduces an HTML fragment to a small set of display tags. sanitize wraps the fragment in a full
 * document and removes blank elements. It then runs Jsoup.clean with a whitelist built from
 * simpleText plus paragraphs, lists, links, line breaks and h2. The cleaned text goes through
 * fixBoldListItems, which parses it again, wraps stray list items that hold bold text in a p, and
 * removes blank elements a second time.
 */
package com.mirivia.app720.helper

import timber.log.Timber
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Tag
import org.jsoup.safety.Whitelist

object HtmlSanitizer {
    private val TAG: String = "ImioHelper"

    private fun fixBoldListItems(html: String): String {
        val doc: Document = Jsoup.parse(html)
        for (el: Element in doc.select("*")) {
            // text is taken before the element may be moved or removed, and it includes the text
            // of all descendants.
            val text: String = el.text()
            //Fix cases when bold tags are placed directly after list item.
            if (el.tag() == Tag.valueOf("b")) {
                val elPrev: Element? = el.parent()
                if (elPrev != null && elPrev.tag() == Tag.valueOf("li")) {
                    val elPrevParent: Element? = elPrev.parent()
                    // A li whose parent is not a ul gets a new p inserted at its position, and the
                    // li is then moved inside that p.
                    if (elPrevParent == null || elPrevParent.tag() != Tag.valueOf("ul")) { //prev parent(ul) not found
                        val elP: Element = Element("p")
                        elPrev.before(elP)
                        elP.appendChild(elPrev)
                    }
                }
            }

            //Fix cases when empty tags still present
            if (text.isBlank() && el != null && el.tag() != Tag.valueOf("br")) {
                if (el.parent() == null
                        || el.parent()?.tag() != Tag.valueOf("p") && el.parent()?.tag() != Tag.valueOf("span")) {
                    el.remove()
                }
            }
        }
        // Jsoup.parse builds a full document, so the returned string includes the html, head and
        // body wrappers.
        return doc.outerHtml()
    }

    fun sanitize(html: String): String {

        Whitelist()
        // Tags the whitelist does not allow are stripped by clean, but their text content is kept.
        val whitelist: Whitelist = Whitelist.simpleText()
        whitelist.removeTags("u")
        whitelist.removeTags("div")
        whitelist.removeTags("span")
        whitelist.removeTags("table")
        whitelist.removeTags("tbody")
        whitelist.removeTags("tr")
        whitelist.addTags("br")
        whitelist.addTags("b")
        whitelist.addTags("a")
        whitelist.addTags("p")
        whitelist.addTags("li")
        whitelist.addTags("ul")
        whitelist.addTags("h2")
        // href is allowed on every tag, but only with the listed protocols; an href with any other
        // scheme is dropped.
        whitelist.addAttributes(":all", "href")
        whitelist.addProtocols(":all", "href", "http", "https", "mailto", "tel")
        // Wrapping the fragment in an explicit body keeps it where body() below reads it.
        val htmlLoaded: Document = Jsoup.parse("<html><head></head><body>$html</body></html>")
        for (el: Element in htmlLoaded.select("*")) {
            // An exception on one element is logged under TAG, and the loop goes on to the next
            // element.
            try {
                val text: String = el.text()
                if (text.isBlank() && el != null && el.tag() != Tag.valueOf("br")) {
                    if (el.parent() == null || el.parent()?.tag() != Tag.valueOf("p") && el.parent()?.tag() != Tag.valueOf("span")) {
                        el.remove()
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Exception : ${e.message}");
            }

        }
        // The body tag itself is not whitelisted, so clean strips it and keeps only its contents.
        val htmlCleaned: String = Jsoup.clean(htmlLoaded.body().outerHtml(), whitelist)
        return fixBoldListItems(htmlCleaned)
    }
}
