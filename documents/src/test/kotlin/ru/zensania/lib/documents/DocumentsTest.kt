/*
 * Tests document generation from a DOCX template and the PDF helpers by building their inputs in
 * memory and reading the outputs back. Helpers make the inputs: a template from the test
 * resources, blank PNGs of a given size, and PDFs with one line of text per page. Other helpers
 * inspect the results: the main XML part of a generated DOCX, the extracted text of each PDF page,
 * and raw page content streams, where an image drawn at width w and height h shows up as the
 * matrix "w 0 0 h".
 */
package ru.zensania.lib.documents

import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DocumentsTest {
    data class Person(val name: String, val city: String?)

    private fun template() = javaClass.getResourceAsStream("/template.docx")!!

    /**
     * Walks the zip entries until the main document part; first throws if that part is missing,
     * and readBytes then reads only the current entry.
     */
    private fun documentXml(docx: ByteArray): String = ZipInputStream(docx.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.first { it.name == "word/document.xml" }
        zip.readBytes().decodeToString()
    }

    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * Each string becomes its own page, because newPage is called before every string except the
     * first.
     */
    private fun pdf(vararg pages: String) = ByteArrayOutputStream().also { out ->
        val document = Document()
        PdfWriter.getInstance(document, out)
        document.open()
        pages.forEachIndexed { i, text -> if (i > 0) document.newPage(); document.add(Paragraph(text)) }
        document.close()
    }.toByteArray()

    /**
     * Pages are numbered from 1, and each page's text is trimmed so tests can compare it whole.
     */
    private fun pageTexts(pdf: ByteArray) = PdfReader(pdf).let { reader ->
        (1..reader.numberOfPages).map { PdfTextExtractor(reader).getTextFromPage(it).trim() }
    }

    @Test
    fun `generateDocument fills the template from an object and from a map`() {
        val fromObject = ByteArrayOutputStream()
        // A data class and a plain map with the same keys fill the same placeholders.
        DocumentGeneratorXDocReport.generateDocument(template(), Person("Иван", "Москва"), fromObject)
        val xml = documentXml(fromObject.toByteArray())
        assertTrue("Name: Иван" in xml && "City: Москва" in xml, xml)

        val fromMap = ByteArrayOutputStream()
        DocumentGeneratorXDocReport.generateDocument(template(), mapOf("name" to "Пётр", "city" to "Тверь"), fromMap)
        assertTrue("Name: Пётр" in documentXml(fromMap.toByteArray()))
    }

    @Test
    fun `asMap leaves out null properties`() {
        // City is null, so its key is dropped and only name remains.
        assertEquals(mapOf<String, Any?>("name" to "Иван"), Person("Иван", null).asMap())
    }

    @Test
    fun `generatePdf converts the filled document with LibreOffice`() {
        val out = ByteArrayOutputStream()
        DocumentGeneratorXDocReport.generatePdf(template(), Person("Ivan", "Moscow"), out)
        val text = pageTexts(out.toByteArray()).joinToString("\n")
        assertTrue("Name: Ivan" in text && "City: Moscow" in text, text)
    }

    @Test
    fun `createPdf keeps the images in order, shrunk to the margins and never enlarged`() {
        val out = ByteArrayOutputStream()
        // the second does not fit under the first, and the small third must not overtake it
        Pdf.createPdf(listOf(png(1000, 500), png(500, 600), png(100, 50)), out)
        val reader = PdfReader(out.toByteArray())
        assertEquals(2, reader.numberOfPages)
        val page1 = String(reader.getPageContent(1))
        val page2 = String(reader.getPageContent(2))
        // 1000x500 is shrunk to 523 wide and keeps its 2:1 ratio, so it is drawn 261.5 tall; the
        // small 100x50 image must not appear on page 1.
        assertTrue("523 0 0 261.5 " in page1 && "100 0 0 50 " !in page1)
        // The second image must be found, not -1, and come before the third; a missing third image
        // makes the range empty, so the check fails too.
        assertTrue(page2.indexOf("500 0 0 600 ") in 0 until page2.indexOf("100 0 0 50 "))
    }

    @Test
    fun `createPdf keeps images within maxWidth and maxHeight`() {
        val out = ByteArrayOutputStream()
        Pdf.createPdf(listOf(png(1000, 500)), out, maxWidth = 200f, maxHeight = 80f)
        // Scale is the smaller of 200/1000 = 0.2 and 80/500 = 0.16, so 1000x500 becomes 160x80 and
        // height is the binding limit.
        assertTrue("160 0 0 80 " in String(PdfReader(out.toByteArray()).getPageContent(1)))
    }

    @Test
    fun `mergePdf keeps every page of every input in order`() {
        val out = ByteArrayOutputStream()
        // Inputs of 2 pages and 1 page give 3 pages in input order.
        Pdf.mergePdf(listOf(pdf("alpha", "beta"), pdf("gamma")), out)
        assertEquals(listOf("alpha", "beta", "gamma"), pageTexts(out.toByteArray()))
    }

    @Test
    fun `addPageNumbers shows the page number plus offset at the bottom right`() {
        val out = ByteArrayOutputStream()
        Pdf.addPageNumbers(pdf("alpha", "beta").inputStream(), out, offset = 2)
        // Offset 2 turns pages 1 and 2 into 3 and 4; whitespace is collapsed so the number and the
        // page text compare as one line.
        assertEquals(listOf("3 alpha", "4 beta"), pageTexts(out.toByteArray()).map { it.replace(Regex("\\s+"), " ") })
        // "3" is 6pt wide in 12pt Times: it ends 10pt from the right edge of A4, 10pt above the bottom
        assertTrue("1 0 0 1 579 10 Tm" in String(PdfReader(out.toByteArray()).getPageContent(1)))
    }
}
