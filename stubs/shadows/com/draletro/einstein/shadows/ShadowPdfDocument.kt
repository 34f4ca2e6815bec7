// Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric lacks ("document is
// closed!"): a Robolectric shadow, registered in robolectric.properties for the game's runs and tests. Each page is
// a Bitmap canvas, so the game's drawing really lands, and writeTo writes the pages as a PDF through PDFBox.
package com.draletro.einstein.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    protected fun __constructor__() {
    }

    /**
     * Unlike Android's PdfDocument, this stub has no check that stops a page from starting before
     * the previous one is finished or after close.
     */
    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        pages.add(bitmap)
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
    }

    /**
     * Empty here, whereas Android's finishPage writes the page's content into the document.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for (bitmap in pages) {
                val width = bitmap.width
                val height = bitmap.height
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, width, height, pixels, 0, width)
                val page = PDPage(PDRectangle(width.toFloat(), height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, width.toFloat(), height.toFloat())
                }
            }
            document.save(out)
        }
    }

    @Implementation
    protected fun close() {
    }
}
