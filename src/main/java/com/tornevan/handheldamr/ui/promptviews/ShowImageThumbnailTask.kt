package com.tornevan.handheldamr.ui.promptviews

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.support.media.ExifInterface
import android.view.View
import android.widget.ImageView
import com.tornevan.handheldamr.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * ShowImageThumbnailTask asynchronously decodes an image (from a file path or raw bytes) into a thumbnail
 * and displays it in an ImageView, making the view visible and enabled once the bitmap is set.
 */
internal class ShowImageThumbnailTask(imageView: ImageView) : AsyncTask<Any, Void, Bitmap>() {

    private val imageViewRef = WeakReference<ImageView?>(imageView)

    /**
     * objects[0] must be a file path String or a ByteArray. The ImageView's current width and
     * height give the target size; a view already collected gives no bitmap.
     */
    override fun doInBackground(vararg objects: Any): Bitmap? {
        val imageView = imageViewRef.get() ?: return null
        try {
            return when (objects[0]) {
                is String -> toBitmap(objects[0] as String, imageView.width, imageView.height)
                else -> toBitmap(objects[0] as ByteArray, imageView.width, imageView.height)
            }
        } catch (e: IOException) {
            Logger.e(e)
        }

        // An IOException, such as from reading EXIF data or an image that cannot be decoded, yields
        // null.
        return null
    }

    /** Shows nothing when decoding failed or the ImageView has already been collected. */
    override fun onPostExecute(bitmap: Bitmap?) {
        bitmap ?: return
        imageViewRef.get()?.apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
            isEnabled = true
        }
    }

    private fun toBitmap(imagePath: String, thumbnailWidth: Int, thumbnailHeight: Int): Bitmap {
        // Get image size information
        val options = BitmapFactory.Options()
        // The first pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)

        // Decode to an appropriately sized bitmap
        options.inSampleSize = calculateInSampleSize(options, thumbnailWidth, thumbnailHeight)
        options.inJustDecodeBounds = false
        // A file the platform cannot decode gives null, and ends like an unreadable one.
        val bitmap = BitmapFactory.decodeFile(imagePath, options) ?: throw IOException("Cannot decode $imagePath")

        return flip(bitmap, ExifInterface(imagePath))
    }

    private fun toBitmap(imageData: ByteArray, thumbnailWidth: Int, thumbnailHeight: Int): Bitmap {
        // Get image size information
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

        // Decode to an appropriately sized bitmap
        options.inSampleSize = calculateInSampleSize(options, thumbnailWidth, thumbnailHeight)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options) ?: throw IOException("Cannot decode the image data")

        return flip(bitmap, ExifInterface(ByteArrayInputStream(imageData)))
    }

    private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
    ): Int {
        // Raw image dimensions
        val (height: Int, width: Int) = options.run { outHeight to outWidth }

        var inSampleSize = 1

        // Only powers of two are used. For example, a 4000x3000 image for a 500x400 view has
        // halves 2000x1500; the size goes 1→2→4, then 1500/4 = 375 < 400 stops it, so a 1000x750
        // bitmap is decoded.
        if (height > reqHeight || width > reqWidth) {
            // Double the sample size while both halved dimensions still reach the requested size
            val halfHeight = height / 2
            val halfWidth = width / 2

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Rotates by the EXIF orientation tag; mirrored orientations and a missing tag return the
     * bitmap unchanged.
     */
    private fun flip(bitmap: Bitmap, exif: ExifInterface): Bitmap {
        val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
        )

        val rotationAngle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> return bitmap
        }

        val w = bitmap.width
        val h = bitmap.height

        val matrix = Matrix()
        matrix.postRotate(rotationAngle.toFloat())

        val rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
        // The unrotated source is recycled after the copy, so only the returned bitmap may be
        // used.
        bitmap.recycle()

        return rotated
    }
}
