package ru.talvovan.app_288000054413.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.animation.AppLog;
import appbase.ContextInstaller;

/**
 * Снимок камерой и выбор изображения из галереи для вложений.
 * <br>Снимки пишутся в папку camera приложения и отдаются камере через FileProvider
 * (authority: пакет + ".fileprovider"). Результат камеры приходит с кодом REQUEST_TAKE_PHOTO.
 */
public class CameraUtils {

    public static final int REQUEST_TAKE_PHOTO = 12;
    public static final String CAMERA_DIR = "camera";

    private static Uri lastPhotoUri = null;

    /** Тип содержимого по адресу (его сообщает resolver), def - если не известен */
    public static String getMimeType(Uri uri, android.content.ContentResolver resolver, String def) {
        String type = resolver != null ? resolver.getType(uri) : null;
        return type != null ? type : def;
    }

    private static File cameraDir() {
        return new File(ContextInstaller.getContext().getFilesDir(), CAMERA_DIR);
    }

    /**
     * Подготовить папку снимков
     */
    public static void init() {
        File dir = cameraDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppLog.error("CAMERA", "cannot create " + dir);
        }
    }

    /**
     * Открыть выбор изображения из галереи
     *
     * @param activity    экран, получит onActivityResult с requestCode
     * @param requestCode код запроса
     * @param logTag      тег для лога
     */
    public static void pickImage(Activity activity, int requestCode, String logTag) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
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
     * Снять фото камерой в новый файл; результат - onActivityResult с REQUEST_TAKE_PHOTO
     *
     * @param activity экран
     * @param logTag   тег для лога
     * @param title    заголовок выбора приложения камеры
     */
    public static void takePhoto(Activity activity, String logTag, String title) {
        init();
        File photo = new File(cameraDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Context context = activity.getApplicationContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_TAKE_PHOTO);
            lastPhotoUri = uri;
            AppLog.info(logTag, "take photo -> " + photo.getName());
        } catch (ActivityNotFoundException ex) {
            AppLog.error(logTag, "no camera app: " + ex.getMessage());
            Toast.makeText(activity, "Нет приложения камеры", Toast.LENGTH_LONG).show();
        }
    }

    /** Файлы снимков по коду запроса камеры */
    private static final java.util.HashMap<Integer, File> imageFiles = new java.util.HashMap<>();

    /** Новый файл для снимка запроса requestCode (его найдет getImageFile); null - не создать */
    public static File createImageFile(int requestCode) {
        init();
        File file = new File(cameraDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            if (!file.exists() && !file.createNewFile()) return null;
        } catch (java.io.IOException e) {
            AppLog.error("CAMERA", "cannot create " + file, e);
            return null;
        }
        imageFiles.put(requestCode, file);
        return file;
    }

    /** Файл снимка, созданный для запроса requestCode (null - не было) */
    public static File getImageFile(int requestCode) {
        return imageFiles.get(requestCode);
    }

    /** Адрес файла для камеры (FileProvider) */
    public static Uri getUriForFile(File file) {
        Context context = ContextInstaller.getContext();
        try {
            lastPhotoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            AppLog.error("CAMERA", "no uri for " + file, e);
            return null;
        }
        return lastPhotoUri;
    }

    public static Uri getFileUri(File file) {
        return getUriForFile(file);
    }
}
