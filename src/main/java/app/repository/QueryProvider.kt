/*
 * Groups the stat, survey and item query interfaces so callers reach all three through one object.
 */
package app.repository

interface QueryProvider {
    val statQueries: StatQueries
    val surveyQueries: SurveyQueries
    val itemQueries: ItemQueries
}
