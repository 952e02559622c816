package com.mirivia.app720.app.features.common.quizz

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.content.model.Download
import app.content.data.download.queryDownloadDownloaded
import com.mirivia.app720.app.features.common.SheetFragment
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.ContextUtils
import com.mirivia.theswanhotelcollection.R
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Shared binding for quiz sheets. Subclasses supply submitAnswers, which the validate button
 * calls.
 */
abstract class BaseQuizzFragment: SheetFragment(), QuizzSubmitter {
    protected fun bindViews(
        textViewIntroduction: TextView,
        textViewQuizzQuestion: TextView,
        buttonValid: Button,
        imageViewQuizz: ImageView
    ) {
        // With no current sheet, the views keep their layout defaults and the button gets no
        // listener.
        val sheetResponse = currentSheet ?: return
        textViewIntroduction.text = sheetResponse.gameIntroduction
        textViewQuizzQuestion.text = sheetResponse.gameUserResponse

        // Only the first image is shown; any others are ignored.
        val imagesUri = ArrayList(sheetResponse.buttonGameImages)
        if (imagesUri.isNotEmpty()) {
            val image = imagesUri.get(0)
            // The cast requires the image's parent to be a LinearLayout. The height is two thirds
            // of the screen width, so 1080 px wide gives 720 px high.
            imageViewQuizz.layoutParams = (imageViewQuizz.layoutParams as LinearLayout.LayoutParams).apply {
                val screenWidth = ContextUtils.getScreenWidthInPixel(appActivity!!)
                height = screenWidth*2/3
            }

            val downloadeImages = queryDownloadDownloaded(
                appActivity!!.dao.database(),
                Download.ImageRequestKind.downloaded(),
                sheetId,
                image.fileName)

            val downloadeImage = downloadeImages.firstOrNull()
            // A local downloaded copy is preferred; otherwise the image loads from its remote URL.
            if (downloadeImage != null) {
                val requestCreator = Picasso.get().load(File(downloadeImage.localPath))
                requestCreator.e()
                requestCreator.b()
                requestCreator.into(imageViewQuizz)
                imageViewQuizz.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Looks up the on-demand copy of the image; the result is not used.
                        queryDownloadDownloaded(
                            appActivity!!.dao.database(),
                            Download.ImageRequestKind.onDemand(),
                            sheetId,
                            image.fileName
                        ).firstOrNull()
                    }
                })
            } else {
                val requestCreator = Picasso.get().load(image.url)
                requestCreator.e()
                requestCreator.b()
                requestCreator.into(imageViewQuizz)
            }
        } else {
            // With no image, the view is removed from the layout so it leaves no blank space.
            imageViewQuizz.visibility = View.GONE
        }

        buttonValid.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Checked on the sheet captured at binding, so a sheet that was already saved
                // never submits again.
                if (!sheetResponse.isSaved) {
                    this@BaseQuizzFragment.submitAnswers()
                }
            }
        })
    }

    /**
     * plural picks the "answers" wording over "answer". Both outcomes draw a 1 dp border with 5 dp
     * corners, green for correct and red for wrong.
     */
    protected fun styleValidButton(buttonValid: Button, isCorrect: Boolean, plural: Boolean) {
        if (isCorrect) {
            buttonValid.setText(appActivity!!.getString(if (plural) R.string.correct_answers else R.string.correct_answer))
            buttonValid.setTextColor(
                ContextCompat.getColor(
                    appActivity!!,
                    R.color.action_button_green
                )
            )
            UiStyleHelper.applyBorder(
                buttonValid,
                ContextCompat.getColor(appActivity!!, R.color.action_button_green),
                true,
                UiStyleHelper.createCornerRadii(
                    true,
                    true,
                    ContextUtils.convertDpToPixel(appActivity!!, 5f)
                ),
                ContextUtils.convertDpToPixel(appActivity!!, 1f)
            )
        } else {
            buttonValid.setText(appActivity!!.getString(R.string.bad_answer))
            buttonValid.setTextColor(ContextCompat.getColor(appActivity!!, R.color.beauty_red))
            UiStyleHelper.applyBorder(
                buttonValid,
                ContextCompat.getColor(appActivity!!, R.color.beauty_red),
                true,
                UiStyleHelper.createCornerRadii(
                    true,
                    true,
                    ContextUtils.convertDpToPixel(appActivity!!, 5f)
                ),
                ContextUtils.convertDpToPixel(appActivity!!, 1f)
            )
        }
    }
}
