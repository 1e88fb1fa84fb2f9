/*
 * Picks the Drawable to show for an FFile. The result is either a bitmap decoded from the file's
 * thumbnail path or a bundled icon chosen by depth, file type and MIME type. The constructor loads
 * every icon from resources into three tables, taking the premium or regular set through
 * DMApplication.isPremium(), so that choice is fixed for the life of the instance. Both
 * getFileThumb overloads read these tables and fall back to the generic icon in defaultIcons[5].
 * The static getThumbnail instead builds a bitmap through ThumbnailGenerator for video, image and
 * audio files.
 */
package net.teldevio.documentsmanager.filemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.utils.DrawableBitmapUtils;
import net.teldevio.documentsmanager.utils.ThumbnailGenerator;

public class ThumbnailsManager {
    /**
     * Icon table indexed by [depth][FFileType.value()]. Only rows 1 and 2 are filled, with five
     * columns each, so rows 0 and 3 exist but hold nulls.
     */
    private Drawable[][] icons;
    /**
     * Per-type fallback icons indexed by FFileType.value(). Slots 0 to 4 line up with the video,
     * image, audio, zip and document columns of icons, and slot 5 is the generic icon used
     * whenever nothing else fits.
     */
    private Drawable[] defaultIcons;
    private HashMap<String, Drawable> fileIcons;
    /**
     * Kept so decoded bitmaps can be turned into drawables later.
     */
    private Context context;

    public ThumbnailsManager(Context context) {
        this.context = context;
        Resources r = context.getResources();

        icons = new Drawable[4][5];

        if (!DMApplication.isPremium()) {
            icons[1][0] = r.getDrawable(R.drawable.files_home_icon_video);
            icons[1][1] = r.getDrawable(R.drawable.files_home_icon_images);
            icons[1][2] = r.getDrawable(R.drawable.files_home_icon_audio);
            icons[1][3] = r.getDrawable(R.drawable.files_home_icon_zip);
            icons[1][4] = r.getDrawable(R.drawable.files_home_icon_documents);

            icons[2][0] = r.getDrawable(R.drawable.collection_default_icon_video);
            icons[2][1] = r.getDrawable(R.drawable.collection_default_icon_images);
            icons[2][2] = r.getDrawable(R.drawable.collection_default_icon_audio);
            icons[2][3] = r.getDrawable(R.drawable.collection_default_icon_zips);
            icons[2][4] = r.getDrawable(R.drawable.collection_default_icon_docs);

        } else {
            icons[1][0] = r.getDrawable(R.drawable.premium_files_home_icon_video);
            icons[1][1] = r.getDrawable(R.drawable.premium_files_home_icon_images);
            icons[1][2] = r.getDrawable(R.drawable.premium_files_home_icon_audio);
            icons[1][3] = r.getDrawable(R.drawable.premium_files_home_icon_zip);
            icons[1][4] = r.getDrawable(R.drawable.premium_files_home_icon_documents);

            icons[2][0] = r.getDrawable(R.drawable.premium_collection_default_icon_video);
            icons[2][1] = r.getDrawable(R.drawable.premium_collection_default_icon_images);
            icons[2][2] = r.getDrawable(R.drawable.premium_collection_default_icon_audio);
            icons[2][3] = r.getDrawable(R.drawable.premium_collection_default_icon_zips);
            icons[2][4] = r.getDrawable(R.drawable.premium_collection_default_icon_docs);
        }

        defaultIcons = new Drawable[6];

        if (!DMApplication.isPremium()) {
            defaultIcons[1] = r.getDrawable(R.drawable.file_icon_image);
            defaultIcons[0] = r.getDrawable(R.drawable.file_icon_video);
            // Audio uses the same album-art drawable in both the regular and the premium set.
            defaultIcons[2] = r.getDrawable(R.drawable.audioplayer_default_album_art_list_item);
            defaultIcons[4] = r.getDrawable(R.drawable.file_icon_txt);
            defaultIcons[3] = r.getDrawable(R.drawable.file_icon_zip);
            defaultIcons[5] = r.getDrawable(R.drawable.file_icon_unknown);
        } else {
            defaultIcons[1] = r.getDrawable(R.drawable.premium_file_icon_image);
            defaultIcons[0] = r.getDrawable(R.drawable.premium_file_icon_video);
            defaultIcons[2] = r.getDrawable(R.drawable.audioplayer_default_album_art_list_item);
            defaultIcons[4] = r.getDrawable(R.drawable.premium_file_icon_txt);
            defaultIcons[3] = r.getDrawable(R.drawable.premium_file_icon_zip);
            defaultIcons[5] = r.getDrawable(R.drawable.premium_file_icon_unknown);
        }

        fileIcons = new HashMap<String, Drawable>();
        // These entries come from the regular drawables whatever the premium flag says.
        fileIcons.put("image/*", r.getDrawable(R.drawable.file_icon_image));
        fileIcons.put("audio/*", r.getDrawable(R.drawable.audioplayer_default_album_art_list_item));
        fileIcons.put("application/ogg", r.getDrawable(R.drawable.audioplayer_default_album_art_list_item));
        fileIcons.put("application/pdf", r.getDrawable(R.drawable.file_icon_pdf));
        fileIcons.put("text/*", r.getDrawable(R.drawable.file_icon_txt));
        fileIcons.put("text/plain", r.getDrawable(R.drawable.file_icon_txt));
        fileIcons.put("text/xml", r.getDrawable(R.drawable.file_icon_txt));
        fileIcons.put("application/x-compressed", r.getDrawable(R.drawable.file_icon_zip));
        fileIcons.put("application/x-zip-compressed", r.getDrawable(R.drawable.file_icon_zip));
        fileIcons.put("application/zip", r.getDrawable(R.drawable.file_icon_zip));
        fileIcons.put("multipart/x-zip", r.getDrawable(R.drawable.file_icon_zip));
        fileIcons.put("application/octet-stream", r.getDrawable(R.drawable.file_icon_zip));
    }

    public Drawable getDefaultThumb(FFileType t) {
        // Expects t.value() to fall within 0..5, the size of defaultIcons.
        return defaultIcons[t.value()];
    }

    /**
     * Only video, image and audio have a case; any other type leaves bmp null, so callers must
     * handle a null result.
     */
    public static Bitmap getThumbnail(FFileType type, String path, int size) {
        Bitmap bmp = null;
        switch (type) {
            case VIDEO:
                bmp = ThumbnailGenerator.getVideoThumbnail(path, size);
                break;
            case IMAGE:
                bmp = ThumbnailGenerator.getImageThumbnail(path, size);
                break;
            case AUDIO:
                bmp = ThumbnailGenerator.getAudioThumbnail(path, size);
                break;
        }
        return bmp;
    }

    public Drawable getFileThumb(FFile f, int deep) {
        // Starts from the table icon only when both indexes fit, so depth 4 or a type value of 5
        // gives null instead of an exception. Depths 0 and 3 pass the check but read a null row
        // entry.
        Drawable dr = (deep < icons.length && f.getType().value() < icons[deep].length) ? icons[deep][f.getType().value()] : null;
        Bitmap bmp;
        switch (deep) {
            // Depth 1 returns the table icon unchanged.
            case 1:
                // HOME THUMBS
                break;
            // Media folders with at least one entry try the first file's thumbnail. If decoding
            // fails, dr keeps the folder icon from icons[2]. Other folders keep that icon and get
            // the generic one only when it was null.
            case 2:
                // FOLDER THUMBS [USE A BMP OF A FILE IF EXISTS]
                if ((f.getType() == FFileType.VIDEO || f.getType() == FFileType.IMAGE || f.getType() == FFileType.AUDIO)
                        && f.count(false) > 0) {
                    // FIND FIRST FILE TO USE PIC
                    FFile file = f.getFirstFile(false, false);
                    String path = file.getThumbPath();

                    // decodeFile returns null when the path holds no readable image, which leaves
                    // the earlier icon in place.
                    bmp = BitmapFactory.decodeFile(path);
                    if (bmp != null) {
                        dr = DrawableBitmapUtils.convertBitmapToDrawable(context, bmp);
                    }
                } else {
                    if (dr == null) {
                        dr = defaultIcons[5];
                    }
                }
                break;
            // Depth 3 ignores the table value: media files use their decoded thumbnail or the
            // per-type fallback, and other files go through the MIME map and then the generic
            // icon.
            case 3:
                // ANY OTHER FILE [USE A BMP IF EXISTS]
                Log.d("WTF", f.getName() + "- " + f.getType().toString());
                if (f.getType() == FFileType.VIDEO || f.getType() == FFileType.IMAGE || f.getType() == FFileType.AUDIO) {
                    String path = f.getThumbPath();
                    bmp = BitmapFactory.decodeFile(path);
                    if (bmp == null) {
                        dr = defaultIcons[f.getType().value()];
                    } else {
                        dr = DrawableBitmapUtils.convertBitmapToDrawable(context, bmp);
                    }
                } else {
                    if (fileIcons.get(f.getMime()) != null) {
                        dr = fileIcons.get(f.getMime());
                    } else {
                        dr = defaultIcons[5];
                    }
                }

                break;
            // Depths 0 and 4 and above all get the generic icon.
            default:
                // ANY OTHER DEPTH
                dr = defaultIcons[5];
                break;
        }
        return dr;
    }

    /**
     * Works out the case from the file itself. Depth 1 uses the home row, and directories use the
     * folder row. Other files use their thumbnail, the per-type fallback, a MIME icon or the
     * generic icon, as in the depth 3 case above.
     */
    public Drawable getFileThumb(FFile f) {
        Drawable dr;

        if (f.depth() == 1) {
            dr = icons[1][f.getType().value()];
        } else if (f.isDirectory()) {
            if ((f.getType() == FFileType.VIDEO || f.getType() == FFileType.IMAGE || f.getType() == FFileType.AUDIO)
                    && f.count(false) > 0) {
                // FIND FIRST FILE TO USE PIC
                FFile file = f.ls(false, false).get(0);
                // Takes the first listed entry; the count(false) > 0 check above keeps get(0) from
                // running on an empty list.
                String path = file.getThumbPath();
                Bitmap bmp = BitmapFactory.decodeFile(path);
                // A failed decode falls back to the folder icon for that type rather than the
                // generic one.
                dr = (bmp == null) ? icons[2][f.getType().value()] : DrawableBitmapUtils.convertBitmapToDrawable(context, bmp);
            } else {
                dr = icons[2][f.getType().value()];
            }
        } else if (f.getType() == FFileType.VIDEO || f.getType() == FFileType.IMAGE || f.getType() == FFileType.AUDIO) {
            String path = f.getThumbPath();
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) {
                dr = defaultIcons[f.getType().value()];
            } else {
                dr = DrawableBitmapUtils.convertBitmapToDrawable(context, bmp);
            }
        } else {
            // For application/pdf the map gives the pdf icon; any MIME string that is not an exact
            // key gets defaultIcons[5].
            dr = (fileIcons.get(f.getMime()) != null) ? fileIcons.get(f.getMime()) : defaultIcons[5];
        }

        return dr;
    }


}
