/*
 * Declares the one callback a quiz fragment runs to submit its answers.
 */
package com.mirivia.app720.app.features.common.quizz

interface QuizzSubmitter {
    fun submitAnswers()
}
