/*
 * Checks a picker result before anything is attached. It gathers candidate uris into a local map,
 * checks their count and each uri's MIME type, and copies them into the caller's map only when
 * every check passes. So out is never left half filled. The int code returned by collect goes to
 * errorMessage for display.
 */
package util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;

/**
 * Turns a picture pick's result (gallery or camera) into a map uri -> MIME type. collect returns
 * an error code, errorMessage turns it into text ("" - no error).
 */
public class AttachmentPicker {
    /**
     * Result codes of collect. Any other value gets the generic message in errorMessage.
     */
    public static final int OK = 0;
    public static final int NO_DATA = 1;
    public static final int TOO_MANY = 2;
    public static final int NOT_IMAGE = 3;

    /**
     * Collects picked image uris into out. A camera result carries the photo in data.getData();
     * a gallery result may also carry several items in its ClipData. At most maxCount images are
     * taken; any non-image uri fails the whole pick.
     */
    public static int collect(Activity activity, LinkedHashMap<Object, String> out, Intent data, boolean fromCamera, int maxCount) {
        if (activity == null || out == null || data == null) {
            return NO_DATA;
        }
        LinkedHashMap<Object, String> found = new LinkedHashMap<>();
        // A camera result ignores ClipData and uses only getData.
        ClipData clip = fromCamera ? null : data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) {
                    // Keys are uris, so a uri picked twice counts once. The null type is filled in
                    // later.
                    found.put(u, null);
                }
            }
        } else if (data.getData() != null) {
            found.put(data.getData(), null);
        }
        if (found.isEmpty()) {
            return NO_DATA;
        }
        // The count is checked before any type lookup. For example, 5 images with maxCount 4 give
        // TOO_MANY, and out stays unchanged.
        if (found.size() > maxCount) {
            return TOO_MANY;
        }
        for (Object key : found.keySet()) {
            Uri u = (Uri) key;
            // The content resolver's type is tried first, and it can be null for a file uri.
            String type = activity.getContentResolver().getType(u);
            if (type == null && u.getPath() != null) {
                // a camera file: the type from its extension
                String p = u.getPath().toLowerCase();
                // The path is lowercased first, so "/x/IMG.JPG" gives image/jpeg, while "/x/a.gif"
                // gives null and so NOT_IMAGE.
                type = p.endsWith(".png") ? "image/png" : (p.endsWith(".jpg") || p.endsWith(".jpeg")) ? "image/jpeg" : null;
            }
            if (type == null || !type.startsWith("image/")) {
                return NOT_IMAGE;
            }
            // Replacing the value of an existing key inside the keySet loop does not change the
            // map's structure, so the loop is not disturbed.
            found.put(key, type);
        }
        // Entries already in out are kept, and an entry with the same uri gets the new type.
        out.putAll(found);
        return OK;
    }

    public static String errorMessage(int code) {
        switch (code) {
            case OK:
                return "";
            case NO_DATA:
                return "Изображение не получено";
            case TOO_MANY:
                return "Выбрано слишком много изображений";
            case NOT_IMAGE:
                return "Можно прикрепить только изображения";
            default:
                return "Ошибка выбора изображения";
        }
    }
}
