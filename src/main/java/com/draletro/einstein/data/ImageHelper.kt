/*
 * Draws a drawable, found by name in the com.draletro.einstein package, into a new ARGB_8888
 * bitmap of the given size and returns it as Base64-encoded PNG bytes.
 */
package com.draletro.einstein.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream

object ImageHelper {
    fun buildInlineImage(context: Context, drawableName: String, width: Int, height: Int) : String  {
        val image = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // From API 26 on, the bitmap is created with an alpha channel flag set.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, true)
        else
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val identifier = context.resources.getIdentifier(drawableName, "drawable", "com.draletro.einstein")
        // An unknown drawable leaves the bitmap blank
        if (identifier > 0) {
            val drawable: Drawable? = ContextCompat.getDrawable(context, identifier)
            drawable?.bounds = Rect( 0, 0, width, height )
            drawable?.draw(Canvas(image))
        }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 9 is ignored.
        image.compress(Bitmap.CompressFormat.PNG, 9, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }
}
