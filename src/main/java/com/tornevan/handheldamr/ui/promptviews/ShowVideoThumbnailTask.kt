package com.tornevan.handheldamr.ui.promptviews

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference

/**
 * ShowVideoThumbnailTask asynchronously creates a thumbnail for a video file and displays it in an ImageView,
 * making the view visible and enabled once the bitmap is set.
 */
internal class ShowVideoThumbnailTask(imageView: ImageView) : AsyncTask<String, Void, Bitmap>() {

    private val imageViewRef = WeakReference<ImageView?>(imageView)

    override fun doInBackground(vararg params: String): Bitmap? {
        // MINI_KIND requests the larger of the two standard thumbnail sizes, 512x384. A video the
        // platform cannot read gives null.
        return ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Images.Thumbnails.MINI_KIND)
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        // Does nothing without a thumbnail or if the ImageView has already been collected.
        bitmap ?: return
        imageViewRef.get()?.apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
            isEnabled = true
        }
    }
}
