/*
 * Turns a picked gallery image into a small square PNG thumbnail in app storage. pickImage starts
 * the picker, and the activity later passes the returned Uri to saveThumbnail. saveThumbnail
 * decodes at a reduced sample size, crops to a square, rotates by the MediaStore orientation, and
 * writes a new file, returning its path. Each step catches its own failure and yields 0, null or
 * "" instead of throwing.
 */
package com.quasarel.networkscanner.image

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Returns 0 when the query fails, finds no row or lacks the column, since getColumnIndex gives -1
 * and the resulting exception is caught.
 */
fun getImageOrientation(context: Context, imageUri: Uri): Int {
    var result = 0

    val orientationColumn = arrayOf(MediaStore.Images.Media.ORIENTATION)

    var cursor: Cursor? = null
    try {
        cursor = context.contentResolver.query(imageUri, orientationColumn, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex(orientationColumn[0]))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        if (cursor != null) {
            cursor.close()
        }
    }

    return result
}

/**
 * Returns null when the stream cannot be opened or decoded. Otherwise the result is square, with a
 * side equal to the shorter decoded edge.
 */
fun decodeScaledBitmap(activity: Activity, uri: Uri, requiredWidth: Int, requiredHeight: Int): Bitmap? {
    val options = BitmapFactory.Options()
    var result: Bitmap? = null
    var inSampleSize = 1

    // Just get the dimensions
    options.inJustDecodeBounds = true

    // decode full image, but no pixels loaded - image info only
    try {
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled.
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }

        var width = options.outWidth
        var height = options.outHeight


        // Find the correct scale value. It should be a power of 2.
        while (width / 2 >= requiredWidth && height / 2 >= requiredHeight) {
            width /= 2
            height /= 2
            inSampleSize *= 2
        }

        // Decode bitmap with inSampleSize set
        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
        }

        // The stream is opened again because the bounds pass consumed the first one.
        result = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
        result?.let {
            result = cropToSquare(it)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return result
}

private fun cropToSquare(bitmap: Bitmap): Bitmap {

    val dim = Math.min(bitmap.width, bitmap.height)

    // The square side is the shorter edge, so a 500x375 decode becomes 375x375.
    return ThumbnailUtils.extractThumbnail(bitmap, dim, dim);
}

/**
 * A null bitmap with a non-zero angle fails at !!, and the caught failure returns it as null.
 */
private fun rotateBitmap(bitmap: Bitmap?, angle: Int): Bitmap? {

    // On angle 0 or a failed rotation, the input bitmap is returned unchanged.
    if (angle == 0)
        return bitmap

    var rotatedBitmap = bitmap

    try {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // With filter set to true, the rotated pixels are smoothed rather than sampled from the
        // nearest pixel.
        rotatedBitmap = Bitmap.createBitmap(rotatedBitmap!!, 0, 0, rotatedBitmap.width, rotatedBitmap.height, matrix, true)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return rotatedBitmap
}

/**
 * Returns the absolute path of a new UUID-named PNG in filesDir, or "" for a null uri, a failed
 * decode or a failed write.
 */
fun saveThumbnail(activity: Activity, uri: Uri?): String {
    uri?.let {
        decodeScaledBitmap(activity, it, 300, 300)?.let { bmp ->

            val finalBitmap = rotateBitmap(bmp, getImageOrientation(activity, it))
            if (finalBitmap != null) {
                try {
                    val path = activity.filesDir.path
                    // A random UUID name means each save creates a new file and never replaces an
                    // earlier one.
                    val filename = String.format("%s.png", UUID.randomUUID().toString())
                    val file = File(path, filename)
                    file.createNewFile()
                    FileOutputStream(file).use { fOut ->
                        // PNG is lossless, so the quality value 80 is ignored.
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut)
                        fOut.flush()
                    }
                    return file.absolutePath
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    return ""
}

fun pickImage(activity: Activity) {
    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    try {
        // The picked image arrives in onActivityResult under request code 10; without a picker app
        // nothing happens beyond the log.
        activity.startActivityForResult(intent, 10)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}
