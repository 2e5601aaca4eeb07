/*
 * Starts the gallery picker or a camera app for image attachments, and keeps the app-private
 * folder that shots are written into. takePhoto and createImageFile both call init first so the
 * folder exists, then name a new file after the current epoch milliseconds. The camera reaches
 * that file only through a FileProvider content URI that carries read and write grants.
 * lastPhotoUri is shared state: takePhoto sets it once the camera activity has started, and
 * getUriForFile sets it on every success, so the latest of these calls wins. createImageFile also
 * records its file under the request code, so a result handler can fetch it with getImageFile.
 */
package ru.talvovan.app_288000054413.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.animation.AppLog;
import appbase.ContextInstaller;

/**
 * Camera shots and gallery picks for attachments. Shots go to the app's camera folder and reach
 * the camera through FileProvider (authority: package + ".fileprovider").
 */
public class CameraUtils {

    /**
     * takePhoto always uses this request code, so onActivityResult can tell a camera result apart
     * from a pickImage result, whose code the caller chooses.
     */
    public static final int REQUEST_TAKE_PHOTO = 12;
    public static final String CAMERA_DIR = "camera";

    /**
     * URI of the most recent shot target. Each successful takePhoto or getUriForFile overwrites
     * it, and nothing here clears it.
     */
    private static Uri lastPhotoUri = null;

    /** def when the resolver does not know the type */
    public static String getMimeType(Uri uri, ContentResolver resolver, String def) {
        // A null resolver is treated like an unknown type, so the caller's default is returned
        // instead of a NullPointerException.
        String type = resolver != null ? resolver.getType(uri) : null;
        return type != null ? type : def;
    }

    private static File cameraDir() {
        // The folder sits under the app's private files dir, so other apps can reach files in it
        // only through a FileProvider URI.
        return new File(ContextInstaller.getContext().getFilesDir(), CAMERA_DIR);
    }

    public static void init() {
        File dir = cameraDir();
        // mkdirs is tried only when the folder is missing. A failure is only logged, so creating
        // files in the folder afterwards can still fail.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppLog.error("CAMERA", "cannot create " + dir);
        }
    }

    /**
     * @param activity gets onActivityResult with requestCode
     */
    public static void pickImage(Activity activity, int requestCode, String logTag) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker may return several images, so the result can carry more than one.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, requestCode);
            AppLog.info(logTag, "pick image, request " + requestCode);
        } catch (ActivityNotFoundException ex) {
            AppLog.error(logTag, "no gallery app: " + ex.getMessage());
            Toast.makeText(activity, "Нет приложения для выбора изображений", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shoots into a new file; the result comes to onActivityResult with REQUEST_TAKE_PHOTO.
     *
     * @param title title of the camera app chooser
     */
    public static void takePhoto(Activity activity, String logTag, String title) {
        init();
        // The name is IMG_ followed by the current epoch milliseconds and .jpg. The file itself is
        // not created here; the camera writes it.
        File photo = new File(cameraDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Context context = activity.getApplicationContext();
        // The authority must match the app's FileProvider. FileProvider throws
        // IllegalArgumentException if the file lies outside the paths that provider exposes.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write the picture into the private file through the URI
        // and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser shows the caller's title, but the result still arrives under
            // REQUEST_TAKE_PHOTO.
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_TAKE_PHOTO);
            // Set only after the start succeeded, so a failed start leaves the previous URI in
            // place.
            lastPhotoUri = uri;
            AppLog.info(logTag, "take photo -> " + photo.getName());
        } catch (ActivityNotFoundException ex) {
            AppLog.error(logTag, "no camera app: " + ex.getMessage());
            Toast.makeText(activity, "Нет приложения камеры", Toast.LENGTH_LONG).show();
        }
    }

    /** Shot files by request code */
    private static final HashMap<Integer, File> imageFiles = new HashMap<>();

    /** null when the file cannot be created */
    public static File createImageFile(int requestCode) {
        init();
        // Unlike takePhoto, this creates the empty file on disk before handing it out.
        File file = new File(cameraDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            // An existing file is reused. Otherwise a false from createNewFile means the file
            // could not be created, and the caller gets null.
            if (!file.exists() && !file.createNewFile()) return null;
        } catch (IOException e) {
            AppLog.error("CAMERA", "cannot create " + file, e);
            return null;
        }
        // A second call with the same request code replaces the earlier file. Entries are never
        // removed here.
        imageFiles.put(requestCode, file);
        return file;
    }

    public static File getImageFile(int requestCode) {
        // Returns null when createImageFile was never called for this code or returned null.
        return imageFiles.get(requestCode);
    }

    /** A FileProvider URI for the camera */
    public static Uri getUriForFile(File file) {
        Context context = ContextInstaller.getContext();
        try {
            // Any exception from FileProvider returns null before the assignment completes, so
            // lastPhotoUri keeps its old value.
            lastPhotoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            AppLog.error("CAMERA", "no uri for " + file, e);
            return null;
        }
        return lastPhotoUri;
    }

    public static Uri getFileUri(File file) {
        // Gives the same result as getUriForFile, including the update of lastPhotoUri.
        return getUriForFile(file);
    }
}
