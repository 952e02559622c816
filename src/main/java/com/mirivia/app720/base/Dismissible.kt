/*
 * Declares isDismissible, a yes/no question for implementers to answer.
 */
package com.mirivia.app720.base

interface Dismissible {
    fun isDismissible(): Boolean
}
