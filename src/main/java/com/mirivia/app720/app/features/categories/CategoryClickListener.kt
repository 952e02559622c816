package com.mirivia.app720.app.features.categories

/**
 * Handles clicks on a category in the content's layout. Contains only a single
 * method that handles visits on Categories.
 */
interface CategoryClickListener {

    /**
     * Handles the user's click on a category.
     *
     * @param categoryId the id of category thats was clicked
     */
    fun onCategoryClick(categoryId: String)

}
