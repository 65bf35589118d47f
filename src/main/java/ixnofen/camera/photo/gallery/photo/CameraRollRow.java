/*
 * Builds one camera-roll entry from the row a MediaStore cursor currently points at: id,
 * orientation, a capture time in milliseconds, coordinates, a content category and pixel size.
 * Files named with an ".ani.gif" suffix are handled as animated GIFs: their time comes from a
 * stamp in the name, their category is replaced with a custom value, and a base name is kept.
 * Other rows take their time from the cursor dates. The constructor only reads the current row and
 * never moves the cursor, so the caller positions it first.
 */
package ixnofen.camera.photo.gallery.photo;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CameraRollRow {
    public int imageId;
    public int orientation;
    public boolean hasTakenDate;
    public long dateTakenMilli;
    public Date currentDate;
    public Pair<Double,Double> coords;
    public String contentTypeCategory;
    public Pair<Integer,Integer> dimensions;
    /**
     * Set only on the animated-GIF path, and only when the date stamp in the name parses and a
     * base name can be cut out; otherwise it stays null.
     */
    public String gifBaseName;
    final PhotoManager photoManager;

    CameraRollRow(PhotoManager photoManager, Cursor cursor) {
        this.photoManager = photoManager;
        imageId = 0;
        orientation = 0;
        hasTakenDate = false;
        dateTakenMilli = 0;
        currentDate = null;
        coords = null;
        contentTypeCategory = null;
        dimensions = null;
        gifBaseName = null;
        // The cursor must carry all of these columns, as MediaQuery.query's projection does.
        int idColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int nameColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
        int takenColIdx =    cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
        int modColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
        int orientationColIdx =    cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        int mimeColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
        int widthColIdx =    cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
        int heightColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);

        // cursor columns
        imageId = cursor.getInt(idColIdx);
        orientation = cursor.getInt(orientationColIdx);
        hasTakenDate = !cursor.isNull(takenColIdx);
        String fileName = cursor.getString(nameColIdx);
        // ".ani.gif" is 8 characters, so this also guarantees the name is at least 8 long before
        // the substrings below.
        boolean animatedGif = fileName != null && fileName.endsWith(".ani.gif");
        if (animatedGif) {
            // the date is encoded in the file name just before the ".ani.gif" suffix
            String lastDateString =  fileName.substring(Math.max(0, fileName.length()-27), fileName.length()-8);
            Date lastDate = null;
            try {
                // Parsed in the device's default time zone; a name that fails to parse, or has no
                // "_" before its date, falls back to the cursor dates.
                lastDate = (new SimpleDateFormat("yyyy-MM-dd HH.mm.ss")).parse(lastDateString);
                dateTakenMilli = lastDate.getTime();
                gifBaseName = extractBaseName(fileName);
            } catch (ParseException | StringIndexOutOfBoundsException e) {
                // DATE_TAKEN is already in milliseconds, while DATE_MODIFIED is in seconds, hence
                // the multiply by 1000.
                dateTakenMilli = hasTakenDate ?
                        cursor.getLong(takenColIdx) :
                        cursor.getLong(modColIdx) * 1000;
            }
        }
        else{
            dateTakenMilli = hasTakenDate ?
                    cursor.getLong(takenColIdx) :
                    cursor.getLong(modColIdx) * 1000;
        }
        currentDate = new Date(dateTakenMilli);
        // Needs the LATITUDE and LONGITUDE columns in the cursor as well as those read above.
        coords = MediaQuery.readCoordinates(cursor);
        if (animatedGif){
            // This synthetic MIME value, together with a non-null gifBaseName, is what
            // isAnimatedGif tests. It is set even when the name's date failed to parse.
            contentTypeCategory =  "application/gifsicle+gif";
        }
        else{
            contentTypeCategory = cursor.getString(mimeColIdx);
        }
        int width = cursor.getInt(widthColIdx);
        int height = cursor.getInt(heightColIdx);
        dimensions = new Pair<Integer,Integer>(width, height);
    }

    /**
     * Takes the text between the last path separator and the last "_". For "a/party_x.ani.gif"
     * this gives "party"; with no separator the start is 0. With no "_", the end (-1) is before
     * the start and substring throws, which the constructor's catch absorbs.
     */
    private String extractBaseName(String fileName) {
        int underIdx =  fileName.lastIndexOf("_");
        int slashIdx = fileName.lastIndexOf(File.separator);
        return fileName.substring(slashIdx+1, underIdx);
    }
    /**
     * A row whose name ended in ".ani.gif" but whose stamp did not parse has the category but no
     * base name, so it reports false here.
     */
    public boolean isAnimatedGif() {
        return contentTypeCategory.equals("application/gifsicle+gif") && gifBaseName != null;
    }

    @Override
    public String toString() {
        // dimensions and gifBaseName are not included.
        return "CameraRollRow{" +
                "imageId=" + imageId +
                ", orientation=" + orientation +
                ", hasTakenDate=" + hasTakenDate +
                ", dateTakenMilli=" + dateTakenMilli +
                ", currentDate=" + currentDate +
                ", coords=" + coords +
                ", contentTypeCategory=" + contentTypeCategory +
                '}';
    }
}
