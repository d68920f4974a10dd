/*
 * Builds one chooser intent that lists each installed camera app and each gallery app, then turns
 * the chosen app's result into an image URI. Camera entries are told to write to a fixed file in
 * the external cache. getPickedImageUri must therefore be called with the result of that chooser,
 * on an object built with the same activity, to find the capture. Both public methods get that
 * file location from getCacheImageUri.
 */
package chat.aman.socialchatapp.Common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to pick the source of the camera intent, from the Camera (Or multiple Camera
 * apps if available) and from the Gallery app
 *
 */
public class ImageSourceChooser {
    private Activity activity;

    public ImageSourceChooser(Activity activity){
        this.activity = activity;
    }


    /**
     * Used for cache files in external directory.
     *
     * @return uri of cache file
     */
    private Uri getCacheImageUri() {
        File iamgeCacheFile = activity.getExternalCacheDir();
        if (iamgeCacheFile != null) {
            // The file name never changes, so each capture replaces the last; without an external
            // cache directory the method returns null.
            return Uri.fromFile(new File(iamgeCacheFile.getPath(), "profile.png"));
        }
        return null;
    }

    public Intent createImageChooserIntent() {
        Uri imageUri = getCacheImageUri();
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            // One explicit copy per resolving app makes each app a separate entry in the chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            // Without a cache URI the camera gets no output target, and getPickedImageUri will
            // return null for its result.
            if (imageUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent imageIntent = new Intent(galleryIntent);
            imageIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            imageIntent.setPackage(res.activityInfo.packageName);
            cameraIntents.add(imageIntent);
        }
        // The primary entry defaults to the last intent collected, which is a gallery app whenever
        // one resolved, unless the system documents picker is among the entries.
        Intent mainIntent = cameraIntents.get(cameraIntents.size() - 1);
        for (Intent intent : cameraIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // Removed from the extra list so the primary app is not shown twice.
        cameraIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Serializable) cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        return chooserIntent;
    }


    /**
     * Get the URI of the selected image from Intent.
     *
     * @param data - the returned data of the activity result
     * @return URI of selected/captured picture
     */
    public Uri getPickedImageUri(Intent data) {
        // A null result, or one whose action is image capture, counts as a camera shot and gives
        // the cache file URI; anything else gives the URI returned in the data.
        boolean isCamera = data == null;
        if (data != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        if (isCamera) {
            return getCacheImageUri();
        }
        return data.getData();
    }
}
