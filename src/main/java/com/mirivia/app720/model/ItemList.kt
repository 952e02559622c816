/*
 * Wraps a reassignable list of untyped items.
 */
package com.mirivia.app720.model

class ItemList(var items: List<Any>)
