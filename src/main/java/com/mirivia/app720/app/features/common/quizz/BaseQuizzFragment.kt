/*
 * Builds the shared top of a quiz sheet and styles its validation button for subclasses. bindViews
 * reads currentSheet once and fills in the introduction and question texts. It shows the first
 * game image, sized from the screen width, and prefers a downloaded local copy over the remote
 * URL. It also wires the validation button to call submitAnswers from QuizzSubmitter while the
 * sheet is not saved. styleValidButton runs after grading and turns that button into a green
 * correct or red wrong indicator. Subclasses call bindViews with their own views after inflation
 * and implement submitAnswers.
 */
package com.mirivia.app720.app.features.common.quizz

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.content.model.Download
import app.download.queryDownloadDownloaded
import android.net.Uri
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.messages.MessageZoomFragment
import com.mirivia.app720.app.features.common.SheetFragment
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.screenWidthInPixel
import com.mirivia.theswanhotelcollection.R
import com.squareup.picasso.Picasso
import java.io.File

abstract class BaseQuizzFragment: SheetFragment(), QuizzSubmitter {
    protected fun bindViews(
        textViewIntroduction: TextView,
        textViewQuizzQuestion: TextView,
        buttonValid: Button,
        imageViewQuizz: ImageView
    ) {
        // With no current sheet nothing is bound: the texts keep their layout values and the
        // validation button gets no click listener.
        val sheetResponse = currentSheet ?: return
        textViewIntroduction.text = sheetResponse.gameIntroduction
        textViewQuizzQuestion.text = sheetResponse.questionQuizz

        // Only the first entry of buttonGameImages is shown; an empty list hides the image view
        // instead.
        val imagesUri = ArrayList(sheetResponse.buttonGameImages)
        if (imagesUri.isNotEmpty()) {
            val image = imagesUri.get(0)
            // The cast requires the image view to sit inside a LinearLayout. The height is two
            // thirds of the screen width; for example, 1080 px wide gives 720 px.
            imageViewQuizz.layoutParams = (imageViewQuizz.layoutParams as LinearLayout.LayoutParams).apply {
                val screenWidth = activity.screenWidthInPixel
                height = screenWidth*2/3
            }

            // Looks for a finished download of this image, keyed by the sheet-game kind, the sheet
            // id and the image file name.
            val downloadeImages = activity.dao.realm.queryDownloadDownloaded(
                Download.ImageRequestKind.sheetGame(),
                sheetId,
                image.fileName)

            val downloadeImage = downloadeImages.findFirst()
            if (downloadeImage != null) {
                // A local copy was found: it is scaled to fit and centered inside. Only in this
                // branch does tapping the image open the zoom view.
                val requestCreator = Picasso.get().load(File(downloadeImage.localPath))
                requestCreator.fit()
                requestCreator.centerInside()
                requestCreator.into(imageViewQuizz)
                imageViewQuizz.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Shows the high-resolution copy of the image, once it is downloaded, zoomable.
                        activity.dao.realm.queryDownloadDownloaded(
                            Download.ImageRequestKind.sheetGameHi(),
                            sheetId,
                            image.fileName
                        ).findFirst()?.let { OnClickManager.replaceFragment(activity, MessageZoomFragment.newInstance(Uri.fromFile(File(it.localPath)).toString()), MessageZoomFragment.TAG) }
                    }
                })
            } else {
                // No local copy yet: the remote URL gets the same fit and centering, and the image
                // gets no click listener.
                val requestCreator = Picasso.get().load(image.url)
                requestCreator.fit()
                requestCreator.centerInside()
                requestCreator.into(imageViewQuizz)
            }
        } else {
            imageViewQuizz.visibility = View.GONE
        }

        // isSaved is read at each click from the sheet captured above, so once the sheet is saved,
        // further taps do nothing.
        buttonValid.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                if (!sheetResponse.isSaved) {
                    this@BaseQuizzFragment.submitAnswers()
                }
            }
        })
    }

    /**
     * Sets the button text, text color and background color together. It is green with the
     * singular or plural correct string, or red with the bad answer string; plural matters only
     * when correct. Both branches use a 5 dp corner radius and the same 1 dp value, so only the
     * colors and text differ. appActivity must be non-null, since each use is asserted with !!.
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
            UiStyleHelper.applyBackground(
                buttonValid,
                ContextCompat.getColor(appActivity!!, R.color.action_button_green),
                true,
                UiStyleHelper.createCornerRadii(
                    true,
                    true,
                    activity.convertDpToPixel(5f).toFloat()
                ),
                activity.convertDpToPixel(1f)
            )
        } else {
            buttonValid.setText(appActivity!!.getString(R.string.bad_answer))
            buttonValid.setTextColor(ContextCompat.getColor(appActivity!!, R.color.beauty_red))
            UiStyleHelper.applyBackground(
                buttonValid,
                ContextCompat.getColor(appActivity!!, R.color.beauty_red),
                true,
                UiStyleHelper.createCornerRadii(
                    true,
                    true,
                    activity.convertDpToPixel(5f).toFloat()
                ),
                activity.convertDpToPixel(1f)
            )
        }
    }
}
