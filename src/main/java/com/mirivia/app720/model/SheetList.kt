/*
 * Wraps a reassignable mutable list of SheetInstance objects.
 */
package com.mirivia.app720.model

import app.content.model.SheetInstance

class SheetList (var sheets: MutableList<SheetInstance>)
