/*
 * Wraps one inflated answer row. It keeps the row, its answer, its indicator image and label, and
 * a mutable selection flag that starts from the answer's stored selected value.
 */
package com.mirivia.app720.app.features.common.quizz

import android.widget.LinearLayout
import android.widget.TextView
import app.content.model.QuizzAnswer
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView

class QuizzResponseHolder(activity: AppActivity, linearLayoutRoot: LinearLayout, quizzAnswer: QuizzAnswer) {
    val root: LinearLayout = linearLayoutRoot
    val answer: QuizzAnswer = quizzAnswer
    val imageView: SimpleDraweeView = linearLayoutRoot.findViewById(R.id.simpleDraweeViewRadioButton)
    val textView: TextView = linearLayoutRoot.findViewById(R.id.textViewResponse)
    var isSelected = quizzAnswer.selected
}
