package com.mirivia.app720.app.features.memory

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.View
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R

/**
 * One card of the memory game (layout memory_card): its picture face and its plain back, the two
 * animators that turn one face away and the other into view, and the card's play state.
 */
class MemoryCardData(activity: AppActivity, val memoryCard: View) {
    var isFaceUp = false
    var isMatched = false
    var path = ""

    val viewFront: View = memoryCard.findViewById(R.id.viewFront)
    val viewBack: View = memoryCard.findViewById(R.id.viewBack)
    val imageViewFront: ImageView = memoryCard.findViewById(R.id.imageViewFront)
    val imageViewBack: SimpleDraweeView = memoryCard.findViewById(R.id.imageViewBack)

    // MemoryFragment.animateCardFlip sets their targets: the face turned away, then the face
    // turned into view.
    val flipFrontAnimator: Animator = AnimatorInflater.loadAnimator(activity, R.animator.memory_card_flip_out)
    val flipBackAnimator: Animator = AnimatorInflater.loadAnimator(activity, R.animator.memory_card_flip_in)

    init {
        // A far camera keeps the turning faces from being clipped by the screen plane.
        val distance = 8000 * activity.resources.displayMetrics.density
        viewFront.cameraDistance = distance
        viewBack.cameraDistance = distance
    }
}
