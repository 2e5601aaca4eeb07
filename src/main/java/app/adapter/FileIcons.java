/*
 * Maps a file name to one of four drawable names by its lowercased extension.
 */
package app.adapter;

import java.util.Locale;

/**
 * File icon by the name's extension.
 */
public class FileIcons {

    /** Drawable name: document, image, archive or other file. */
    public static String iconFor(String fileName) {
        // Lowercasing with Locale.ROOT makes "PHOTO.JPG" match "jpg" whatever the device language
        // is; a null name becomes "" and gets the generic icon.
        String name = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        // With no dot, lastIndexOf gives -1, so the whole name is used as the extension: "readme"
        // does not match and gets the generic icon. Only the last part counts, so "a.tar.gz" gives
        // "gz", an archive.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "txt": case "doc": case "docx": case "pdf": case "rtf": case "odt": case "xls": case "xlsx":
                return "vmg_file_document";
            case "png": case "jpg": case "jpeg": case "gif": case "bmp": case "webp":
                return "vmg_file_image";
            case "zip": case "rar": case "7z": case "gz": case "tar":
                return "vmg_file_archive";
            default:
                return "vmg_file_other";
        }
    }
}
