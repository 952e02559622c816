/*
 * Holds two reassignable Category values, one named inside and one outside.
 */
package com.mirivia.app720.model

import app.content.model.Category

class CategoryPair(var categoryInside : Category, var categoryOutside : Category) {
}
