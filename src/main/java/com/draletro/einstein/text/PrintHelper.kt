/*
 * Groups three independent print helpers in a stateless object. They move a file from app-private
 * storage into the app's external Downloads folder, draw a string as a black-and-white QR code
 * bitmap with ZXing, and map a page-size name to its size in points. Nothing is shared between
 * them, so they can be called in any order; the copy lets IOException escape and the QR step lets
 * ZXing's WriterException escape.
 */
package com.draletro.einstein.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.draletro.einstein.data.Dimension
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object PrintHelper {
    @Throws(IOException::class)
    fun copyToExternalStorageAndDelete(context: Context, filename: String): String {
        // The target is the app-specific Downloads directory plus the same file name, so the
        // FileOutputStream below overwrites any file already there with that name.
        var file = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/${filename}"
        // Reads from the app's private files directory; a missing file fails here with an
        // IOException subclass before anything is written.
        val inputStream: FileInputStream = context.openFileInput(filename)
        // The nested use blocks close both streams even if the transfer throws; transferTo copies
        // from position 0 up to the source channel's size.
        inputStream.use {
            FileOutputStream(File(file)).use { outputStream ->
                inputStream.channel.transferTo(0, inputStream.channel.size(), outputStream.channel)
            }
        }

        // The private original is deleted only once the destination exists; otherwise it is kept
        // and an empty string is returned, so this failure shows up as an empty result rather than
        // an exception.
        if (File(file).exists()) {
            println("${filename} exists in external storage")
            println(file)
            context.deleteFile(filename)
        } else {
            println("Failed to write ${filename} to external storage.")
            file = ""
        }
        return file
    }

    @Throws(WriterException::class)
    fun qrCode(data: String, width: Int, height: Int): Bitmap {
        val qrCodeWriter = QRCodeWriter()
        // Null hints leave every encoding option at ZXing's defaults.
        val encodeHints: MutableMap<EncodeHintType, *>? = null
        val bitMatrix: BitMatrix =
            qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, width, height, encodeHints)

        // The matrix is never smaller than the code needs, so it can exceed the requested size, and
        // the bitmap takes the matrix's size. The buffer is row-major with a stride of that width,
        // so pixel (x, y) sits at y * width + x. For example, width 200 puts (5, 3) at index 605.
        val pixels = IntArray(bitMatrix.width * bitMatrix.height)
        for (yAxis in 0 until bitMatrix.height) {
            val offset = yAxis * bitMatrix.width
            for (xAxis in 0 until bitMatrix.width) {
                pixels[offset + xAxis] = if (bitMatrix[xAxis, yAxis]) Color.BLACK else Color.WHITE
            }
        }
        val qrBitmap: Bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
        // Offset 0 and a stride equal to the matrix width match the row-major fill above, so each
        // buffer row lands on its own bitmap row.
        qrBitmap.setPixels(pixels, 0, bitMatrix.width, 0, 0, bitMatrix.width, bitMatrix.height)
        return qrBitmap
    }

    /**
     * The match is exact and case-sensitive, so "a4" gets the Letter default; Ledger holds
     * Tabloid's two numbers swapped.
     */
    fun getPageDimension(pageSize: String?): Dimension {
        // Page sizes in points (1/72 inch); unknown or null sizes fall back to Letter
        when (pageSize) {
            "Letter" -> return Dimension(612, 792)
            "Legal" -> return Dimension(612, 1008)
            "Tabloid" -> return Dimension(792, 1224)
            "Ledger" -> return Dimension(1224, 792)
            "Executive" -> return Dimension(522, 756)
            "Folio" -> return Dimension(595, 935)
            "Comm #10 Envelope" -> return Dimension(297, 684)
            "DL Envelope" -> return Dimension(312, 624)
            "C5 Envelope" -> return Dimension(461, 648)
            "A0" -> return Dimension(2384, 3370)
            "A1" -> return Dimension(1684, 2384)
            "A2" -> return Dimension(1191, 1684)
            "A3" -> return Dimension(842, 1191)
            "A4" -> return Dimension(595, 842)
            "A5" -> return Dimension(420, 595)
            "A6" -> return Dimension(297, 420)
            "A7" -> return Dimension(210, 297)
            "A8" -> return Dimension(148, 210)
            "A9" -> return Dimension(105, 148)
            "B0" -> return Dimension(2920, 4127)
            "B1" -> return Dimension(2064, 2920)
            "B2" -> return Dimension(1460, 2064)
            "B3" -> return Dimension(1032, 1460)
            "B4" -> return Dimension(729, 1032)
            "B5" -> return Dimension(516, 729)
            "B6" -> return Dimension(363, 516)
            "B7" -> return Dimension(258, 363)
            "B8" -> return Dimension(181, 258)
            "B9" -> return Dimension(127, 181)
            "B10" -> return Dimension(91, 127)
            else -> return Dimension(612, 792)
        }
    }
}
