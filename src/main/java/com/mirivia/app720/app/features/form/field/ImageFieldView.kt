/*
 * Shows one photo form item: an image slot that starts from a saved file path, lets the user pick
 * or remove a photo, and reports the file path as its value. A tap on an empty slot calls
 * pickPhoto, which records componentId on the page fragment. It then either requests camera
 * permission or opens the camera/gallery chooser with that id as the request code. The picked file
 * comes back through setPhotoFile, which deletes the previous file before showing the new one.
 * photoPath is the state they share: null or empty means no photo, and isValid marks the slot with
 * the error drawable when a required photo is missing.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.app.features.form.PageFragment
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.util.RoundedCornersTransformation
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.isCameraPermissionsGranted
import com.mirivia.app720.util2.requestPermissionsCamera
import com.mirivia.theswanhotelcollection.R
import com.squareup.picasso.Picasso
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.features.form.field.FormField as IFormField
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File

class ImageFieldView
constructor(context: Context, val componentId: Long, attrs: AttributeSet?, defStyleAttr: Int,
            val fragment: PageFragment, val activity: AppCompatActivity,
            title: String?, path: String?, private val required: Boolean,
            description: String?, val formFragment: FormFragment) :
        LinearLayout(context, attrs, defStyleAttr), IFormField {

    val imageViewPhoto: ImageView
    val textViewTitle: TextView
    private val descriptionView: TextView
    // Null or "" means no photo. Removal sets "" rather than null, and TextUtils.isEmpty treats
    // both as empty.
    private var photoPath: String?

    init {
        this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.orientation = LinearLayout.VERTICAL

        LinearLayout.inflate(context, R.layout.g_form_image, this)

        imageViewPhoto = this.findViewById(R.id.imageViewPhoto)
        textViewTitle = this.findViewById(R.id.textViewTitle)
        descriptionView = this.findViewById(R.id.textViewDescription)

        this.setTitle(textViewTitle, title, required, formFragment.accentColor, formFragment.highlightColor)
        this.setDescription(descriptionView, description)

        photoPath = null

        if (!path.isNullOrBlank()) {
            photoPath = path
            setImageFromLocal(path)
        }

        // With a photo present the tap offers replace, remove or cancel; without one it goes
        // straight to picking.
        imageViewPhoto.setOnClickListener {
            if (!TextUtils.isEmpty(photoPath)) {
                val builder = MaterialDialog.Builder(activity)
                builder.title(R.string.forms_images_title)
                builder.positiveText(R.string.forms_images_pick_image)
                builder.negativeText(R.string.forms_images_remove_image)
                builder.neutralText(android.R.string.cancel)
                builder.onPositive { _, _ -> pickPhoto() }
                // Removal deletes the file on disk as well as clearing the image and the path.
                builder.onNegative { _, _ ->
                    if (!photoPath.isNullOrBlank()) {
                        val file = File(photoPath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                    this.imageViewPhoto.setImageResource(android.R.color.transparent)
                    photoPath = ""
                }
                builder.show()
            } else {
                pickPhoto()
            }
        }
    }

    private fun pickPhoto() {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Recorded before the permission check, so the id is stored whether the chooser opens
            // now or a permission request comes first.
            fragment.pendingImageId = componentId
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!context.isCameraPermissionsGranted) {
                    fragment.requestPermissionsCamera(BaseActivity.firstRequestCode)
                    return
                }
            }
            // componentId is narrowed to Int for the request code, so a Long beyond Int range
            // wraps around.
            EasyImage.openChooserWithGallery(fragment, fragment.getString(R.string.choose), componentId.toInt())

        } else {
            Toast.makeText(context, "Cette fonctionnalit\u00e9 n'est pas disponible. Votre device ne comprend pas de cam\u00e9ra", Toast.LENGTH_LONG).show()
        }
    }

    // The form background is shown as a placeholder. If the file is missing it stays, and no image
    // is loaded, although photoPath keeps the path.
    private fun setImageFromLocal(path: String) {
        this.imageViewPhoto.background = formFragment.backgroundDrawable
        val file: File = File(path)
        if (file.exists()){
            Picasso.get()
                    .load(file)
                    .centerCrop()
                    .fit()
                    .transform(RoundedCornersTransformation(activity.convertDpToPixel(8f).toFloat()))
                    .into(imageViewPhoto)
            // Picasso's into() loads in the background, so the placeholder is cleared right away
            // rather than after the image arrives.
            this.imageViewPhoto.background = null
        }
    }

    override fun isValid(): Boolean {
        // TextUtils.isEmpty is true for both null and "", so a removed photo fails a required
        // field.
        if (required && TextUtils.isEmpty(photoPath)) {
            imageViewPhoto.background = formFragment.errorDrawable
            return false
        }

        // Resets the slot to the normal background, undoing an earlier error mark.
        imageViewPhoto.background = formFragment.backgroundDrawable
        return true
    }

    // The previous photo file, if there is one, is deleted before the new path replaces it.
    fun setPhotoFile(photoFile: File) {
        if (!photoPath.isNullOrBlank()) {
            val file = File(photoPath)
            if (file.exists()) {
                file.delete()
            }
        }
        photoPath = photoFile.path
        setImageFromLocal(photoFile.path)
    }

    // A null path is reported as an empty string, the same as a removed photo.
    override fun value(): String {
        return photoPath ?: ""
    }


}
