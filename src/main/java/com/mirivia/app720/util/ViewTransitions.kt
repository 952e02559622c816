/*
 * Transition set that runs bounds, transform and image-matrix changes at the same time.
 */
package com.mirivia.app720.util

import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.TransitionSet

class ViewTransitions : TransitionSet() {

    init {
        setOrdering(ORDERING_TOGETHER)
        addTransition(ChangeBounds())
        addTransition(ChangeTransform())
        addTransition(ChangeImageTransform())
    }
}
