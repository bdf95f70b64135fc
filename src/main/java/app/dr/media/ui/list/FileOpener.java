/*
 * Shares a local file with another app through a content URI and a system chooser.
 */
package app.dr.media.ui.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Hands a file to the app the user picks in a chooser, through the app's FileProvider.
 */
public class FileOpener {
    /**
     * Must match the authority of the FileProvider declared for the app; getUriForFile rejects a
     * file outside that provider's configured roots with IllegalArgumentException.
     */
    public static final String AUTHORITY = "com.quarero.dr.novatek.wh";

    /**
     * Every caller opens the file from a "share" action, so this is the same share chooser.
     */
    public static void open(Activity activity, File file) {
        share(activity, file);
    }

    public static void share(Activity activity, File file) {
        // The application context: FileProvider keeps the roots of the first context it is given,
        // and ShareMediaActivity moves its own cache dir.
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), AUTHORITY, file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilenameUtils.getExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the content URI without storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser's default title.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
