/*
 * Builds, joins and numbers PDF files with the com.lowagie PDF library, and converts other
 * documents to PDF through LibreOffice. Each method reads its input and writes the result to the
 * given stream. The methods share no state beyond the logger and can be called in any order. Pages
 * are turned into PDFs, merged and stamped, or a document is handed to an external process in a
 * throwaway directory.
 */
package ru.zensania.lib.documents

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Image
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfCopy
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.slf4j.LoggerFactory

@Suppress("unused")
object Pdf {
    private val log = LoggerFactory.getLogger(Pdf::class.qualifiedName)
    fun createPdf(
        images: List<ByteArray>,
        output: OutputStream,
        maxWidth: Float? = null,
        maxHeight: Float? = null,
    ) {
        val document = Document()
        // Images keep their order: one that does not fit the rest of the page is not overtaken by later ones.
        PdfWriter.getInstance(document, output).isStrictImageSequence = true
        document.open()

        // The usable area is the page minus its margins; maxWidth and maxHeight can only shrink
        // it, never widen it.
        var documentWidth = document.pageSize.width - document.leftMargin() - document.rightMargin()
        var documentHeight = document.pageSize.height - document.topMargin() - document.bottomMargin()

        if (maxWidth != null) {
            documentWidth = min(documentWidth, maxWidth)
        }

        if (maxHeight != null) {
            documentHeight = min(documentHeight, maxHeight)
        }
        println("documentWidth $documentWidth documentHeight $documentHeight")

        images.forEach { imageBytes ->
            val image = Image.getInstance(imageBytes)
            // Images that already fit keep their natural size; larger ones are scaled
            // proportionally to fit both bounds, so 1000x500 in a 500x700 area becomes 500x250.
            if (image.width > documentWidth || image.height > documentHeight) {
                image.scaleToFit(documentWidth, documentHeight)
            }
            document.add(image)
            document.add(Paragraph(""))
        }
        document.close()
    }

    fun mergePdf(
        pdfs: List<ByteArray>,
        output: OutputStream,
    ) {
        val document = Document()
        val copy = PdfCopy(document, output)
        document.open()
        for (pdf in pdfs) {
            // Page numbers in the reader start at 1, so the range covers every page.
            val reader = PdfReader(pdf)
            for (i in 1..reader.numberOfPages) {
                val page = copy.getImportedPage(reader, i)
                copy.addPage(page)
            }
            // Releases this reader's data into the output before the next PDF is read.
            copy.freeReader(reader)
        }
        document.close()
        copy.close()
    }

    fun addPageNumbers(
        inputStream: InputStream,
        outputStream: OutputStream,
        offset: Int = 0,
        marginBottom: Float = 10f,
        marginRight: Float = 10f,
        fontSize: Float = 12f,
        baseFont: BaseFont = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1250, false),
    ) {
        val reader = PdfReader(inputStream)
        val stamper = PdfStamper(reader, outputStream)
        // The printed number is i plus offset, so an offset of 2 labels the first page 3.
        for (i in 1..stamper.reader.numberOfPages) {
            // Text goes beneath the existing page content, so anything opaque in that corner hides
            // the number.
            val cb = stamper.getUnderContent(i)
            cb.saveState()
            cb.beginText()
            cb.setFontAndSize(baseFont, fontSize)
            val pageSize = reader.getPageSize(i)
            println("pageSize = $pageSize")
            // With right alignment the text ends marginRight points left of the page's right edge,
            // on a baseline marginBottom points above its bottom.
            cb.showTextAligned(
                Element.ALIGN_RIGHT,
                (i + offset).toString(),
                pageSize.getRight(marginRight),
                pageSize.getBottom(marginBottom),
                0f,
            )
            cb.endText()
            cb.restoreState()
        }
        // Closing the stamper writes the stamped PDF to outputStream, so it must come before the
        // reader is closed.
        stamper.close()
        reader.close()
    }

    // Converts the document with a headless LibreOffice run in a temporary directory
    fun convertDocumentToPdf(
        documentInput: InputStream,
        pdfOutput: OutputStream,
    ) {
        val tmpDir = createTempDir()
        try {
            val documentFile = File(tmpDir, "document")
            // LibreOffice names its output after the input file's base name, so "document" yields
            // "document.pdf" in the same directory.
            val pdfFile = File(tmpDir, "document.pdf")
            documentFile.outputStream().use { documentInput.transferTo(it) }

            // One argument each, so a path with a space stays whole.
            val command = listOf("libreoffice", "--headless", "--convert-to", "pdf", "--outdir", tmpDir.absolutePath, documentFile.absolutePath)

            val proc = ProcessBuilder(command)
                .directory(tmpDir)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()

            // Waits at most one minute for the conversion; a run still going then is killed, with
            // the processes it started, and the call fails.
            if (!proc.waitFor(1, TimeUnit.MINUTES)) {
                // Descendants are listed and killed while the parent still runs, so none are left
                // behind.
                proc.descendants().forEach { it.destroyForcibly() }
                proc.destroyForcibly()
                error("libreoffice did not finish within one minute")
            }
            // The exit code is only logged; a failed conversion leaves no document.pdf, and
            // opening it on the next line then throws.
            log.debug("libreoffice exitCode ${proc.exitValue()}")

            pdfFile.inputStream().use { it.copyTo(pdfOutput) }
        } finally {
            // The temporary files are removed whether the conversion succeeded or threw.
            tmpDir.deleteRecursively()
        }
    }
}
