// Stand-in for EasyImage 2.x (pl.aprilapps:easyimage / com.github.jkwiecien:EasyImage), which the Maven registry
// reached here does not serve. Written from the app's calls: openChooserWithGallery starts a chooser offering the
// gallery (and the camera, writing to a file in the cache shared through the FileProvider
// "<application id>.easyphotopicker.fileprovider" when the manifest declares it); handleActivityResult copies the
// picked image into the cache, or takes the camera's file, and reports it to the callbacks with the source and the
// caller's type; lastlyTakenButCanceledPhoto gives the camera file of a cancelled capture.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EasyImage {
    private static final int REQ_SOURCE_CHOOSER = 0x3400;
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LAST_PHOTO = "last_photo";

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA_IMAGE, CAMERA_VIDEO }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private EasyImage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return dir;
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.requireContext();
        SharedPreferences.Editor editor = prefs(context).edit().putInt(KEY_TYPE, type).remove(KEY_LAST_PHOTO);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        File photo = new File(cacheDir(context), "ei_" + System.currentTimeMillis() + ".jpg");
        try {
            // The library ships this provider in its own manifest; here the app's manifest must
            // declare it, or the chooser offers only the gallery.
            Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".easyphotopicker.fileprovider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            editor.putString(KEY_LAST_PHOTO, photo.getAbsolutePath());
        } catch (IllegalArgumentException noFileProvider) {
            // Without the FileProvider only the gallery is offered.
        }
        editor.apply();
        fragment.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) return;
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        boolean fromCamera = data == null || (data.getData() == null && data.getClipData() == null);
        ImageSource source = fromCamera ? ImageSource.CAMERA_IMAGE : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            List<File> files = new ArrayList<>();
            if (fromCamera) {
                String path = prefs(activity).getString(KEY_LAST_PHOTO, null);
                File photo = path == null ? null : new File(path);
                if (photo == null || !photo.exists() || photo.length() == 0) {
                    throw new IOException("The camera gave no photo");
                }
                prefs(activity).edit().remove(KEY_LAST_PHOTO).apply();
                files.add(photo);
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        files.add(copyToCache(activity, clipData.getItemAt(i).getUri()));
                    }
                } else {
                    files.add(copyToCache(activity, data.getData()));
                }
            }
            callbacks.onImagesPicked(files, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String mime = context.getContentResolver().getType(uri);
        String extension = mime != null && mime.endsWith("png") ? ".png" : ".jpg";
        File file = new File(cacheDir(context), "ei_" + System.nanoTime() + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Cannot read " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return file;
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_LAST_PHOTO, null);
        if (path == null) return null;
        File photo = new File(path);
        return photo.exists() ? photo : null;
    }
}
