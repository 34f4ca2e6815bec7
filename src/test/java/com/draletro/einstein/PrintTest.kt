/*
 * Tests of the print path and of the PDF builder it leads to. The first walks from the main screen
 * through PrintActivity and the setup screen in print mode to GeneratePuzzles, which writes a PDF
 * under filesDir and shares it through a FileProvider; PDFBox then loads the file to count and
 * render its pages. pageCount() builds PDFs directly with BoardPDF and counts their pages, and the
 * last test checks the page sizes PrintHelper returns.
 */
package com.draletro.einstein

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.widget.SwitchCompat
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.text.BoardPDF
import com.draletro.einstein.text.PrintHelper
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PrintTest {
    private fun pageCount(puzzlesPerPage: Int, pages: Int, booklet: Boolean): Int {
        val out = ByteArrayOutputStream()
        // Letter paper, 3 by 3 Zebra puzzles; the PDF is written to memory and loaded back, and
        // use() closes the document.
        BoardPDF.buildPDF(puzzlesPerPage, pages, "Letter", 3, 3, HintMethod.ZebraPuzzle, booklet).writeTo(out)
        return Loader.loadPDF(out.toByteArray()).use { it.numberOfPages }
    }

    @Test
    fun printWritesAndSharesABookletOfPuzzles() {
        val main = Host.launch()
        Host.click(main, R.id.printButton)
        val print = Host.follow(main, PrintActivity::class.java)
        // No page count: the tap starts nothing.
        print.findViewById<EditText>(R.id.pageCountTextView).setText("")
        Host.click(print, R.id.generateButton)
        assertNull(shadowOf(print).nextStartedActivity)
        // Two pages, two puzzles per page, booklet layout.
        print.findViewById<EditText>(R.id.pageCountTextView).setText("2")
        print.findViewById<RadioGroup>(R.id.radioGroup).check(R.id.puzzles2Button)
        print.findViewById<SwitchCompat>(R.id.bookletStyleSwitch).isChecked = true
        Host.click(print, R.id.generateButton)
        val setup = Host.follow(print, SettingsActivity::class.java)
        assertEquals("Printable Puzzle Setup", setup.title)
        assertEquals("Generate Puzzles", setup.findViewById<Button>(R.id.startButton).text)
        // Committed before Start is tapped, so the puzzles are built with this method.
        Host.prefs.edit().putString("generation_method", "Equal Only").commit()
        Host.click(setup, R.id.startButton)
        val generator = Host.follow(setup, GeneratePuzzles::class.java)

        // GeneratePuzzles starts a chooser-style intent whose inner intent shares the PDF.
        val share = shadowOf(generator).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.draletro.einstein.fileprovider", uri.authority)
        // The shared file lies directly under filesDir, named by the URI's last path segment.
        val file = File(generator.filesDir, uri.lastPathSegment!!)
        // The name is "einstein.", eight digits, a dash, six digits and ".pdf".
        assertTrue(file.name.matches(Regex("einstein\\.\\d{8}-\\d{6}\\.pdf")))
        // A copy goes to the output directory, overwriting any earlier copy.
        file.copyTo(File(System.getProperty("einstein.out", "target"), "booklet.pdf"), true)
        Loader.loadPDF(file).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // Drawn, not blank: the page has dark pixels.
            val image = PDFRenderer(pdf).renderImage(1)
            // Samples every second pixel in each direction; the low byte of the RGB value is the
            // blue channel, and below 64 counts as dark.
            assertTrue((0 until image.width step 2).any { x -> (0 until image.height step 2).any { y -> image.getRGB(x, y) and 0xff < 64 } })
        }
    }

    @Test
    fun bookletAndPlainSheetsHoldTheRightNumberOfPages() {
        // BoardFactory needs initializing before BoardPDF builds its boards.
        BoardFactory.initialize(Host.app)
        // Booklet sheets pair the outer pages and move inwards; plain sheets take consecutive pages. Either
        // way each sheet asked for is one page.
        assertEquals(3, pageCount(2, 3, true))
        assertEquals(3, pageCount(2, 3, false))
        assertEquals(2, pageCount(1, 2, true))
        assertEquals(2, pageCount(1, 2, false))
    }

    @Test
    fun unknownPageSizesFallBackToLetter() {
        // Sizes are in points: an unrecognized "A4?" falls back to Letter, 8.5 inches times 72, or
        // 612 wide.
        assertEquals(612, PrintHelper.getPageDimension("A4?").width)
        // null also falls back to Letter, 11 inches times 72, or 792 high, while A4 is 842 high.
        assertEquals(792, PrintHelper.getPageDimension(null).height)
        assertEquals(842, PrintHelper.getPageDimension("A4").height)
    }
}
