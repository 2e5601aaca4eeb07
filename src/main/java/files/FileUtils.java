package files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Files of the app handed to other apps (the installer) and the room left for them.
 */
public class FileUtils
{
    /** content:// address of the file through the app's FileProvider (authority: package + ".fileprovider") */
    public static Uri getUriForFile(File file, Context context)
    {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Bytes free for the app in the folder, 0 without a folder */
    public static long getFreeSpace(File dir)
    {
        return dir != null ? dir.getUsableSpace() : 0;
    }
}
