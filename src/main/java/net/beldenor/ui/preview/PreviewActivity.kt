/*
 * A full-screen preview that createIntent starts with a file's absolute path. onCreate looks up
 * the mime type from the file's extension. A video hides the image view and plays the file in the
 * video view with media controls; anything else hides the video view and decodes the file into the
 * image view.
 */
package net.beldenor.ui.preview

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_preview.*
import net.beldenor.R
import net.beldenor.utils.view.setVisible
import java.io.File

/**
 * Shows a picture, or plays a video, from the Files tab.
 */
class PreviewActivity : AppCompatActivity(R.layout.activity_preview) {

    companion object {
        private const val EXTRA_PATH = "file_path"

        fun createIntent(activity: Activity, file: File): Intent =
            Intent(activity, PreviewActivity::class.java).putExtra(EXTRA_PATH, file.absolutePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the path extra the activity finishes at once; finish returns Unit, which
        // satisfies the return of the elvis branch.
        val path = intent.getStringExtra(EXTRA_PATH) ?: return finish()
        // Same mime type lookup as SystemUtils.isMediaFile
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension)
        // An unknown or missing extension gives a null mime type and falls to the image branch;
        // for example, clip.mp4 gives video/mp4 and plays.
        if (mimeType != null && mimeType.contains("video")) {
            iv_preview.setVisible(false)
            vv_preview.setMediaController(MediaController(this))
            vv_preview.setVideoURI(Uri.fromFile(File(path)))
            vv_preview.start()
        } else {
            vv_preview.setVisible(false)
            // decodeFile returns null for a file it cannot decode, which leaves the image view
            // empty.
            iv_preview.setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }
}
