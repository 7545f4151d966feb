/*
 * Fills a document template through XDocReport with values from a map or from an object's non-null
 * properties, writes the result to a stream, and can convert that result to PDF. The object
 * overloads turn the object into a map with asMap and delegate to the map overloads. generatePdf
 * first renders to a temporary file, then passes that file to Pdf.convertDocumentToPdf.
 */
package ru.zensania.lib.documents

import fr.opensagres.xdocreport.document.IXDocReport
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry
import fr.opensagres.xdocreport.template.IContext
import fr.opensagres.xdocreport.template.TemplateEngineKind
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata
import org.slf4j.LoggerFactory
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object DocumentGeneratorXDocReport {
    private val log = LoggerFactory.getLogger(DocumentGeneratorXDocReport::class.qualifiedName)

    /**
     * Null-valued properties are dropped by asMap, so template fields bound to them get no entry
     * in the context.
     */
    fun generateDocument(
        template: InputStream,
        data: Any,
        outputStream: OutputStream,
        templateEngineKind: TemplateEngineKind = TemplateEngineKind.Velocity, configure: (FieldsMetadata) -> Unit = {}
    ) =
        generateDocument(
            template,
            data.asMap(),
            outputStream,
            templateEngineKind,
            configure
        )

    fun generateDocument(
        template: InputStream,
        data: Map<String, Any?>,
        outputStream: OutputStream,
        templateEngineKind: TemplateEngineKind = TemplateEngineKind.Velocity,
        configure: (FieldsMetadata) -> Unit = {},
    ) {
        val report: IXDocReport = XDocReportRegistry.getRegistry().loadReport(template, templateEngineKind)
        val metadata: FieldsMetadata = report.createFieldsMetadata()
        // Runs after the metadata is created and before the context is built, so callers can
        // adjust fields before processing.
        configure(metadata)
        val ctx: IContext = report.createContext(data)
        report.process(ctx, outputStream)
    }

    fun generatePdf(
        template: InputStream,
        data: Any,
        outputStream: OutputStream,
        templateEngineKind: TemplateEngineKind = TemplateEngineKind.Velocity, configure: (FieldsMetadata) -> Unit = {}
    ) =
        generatePdf(
            template,
            data.asMap(),
            outputStream,
            templateEngineKind,
            configure
        )

    fun generatePdf(
        template: InputStream,
        data: Map<String, Any?>,
        outputStream: OutputStream,
        templateEngineKind: TemplateEngineKind = TemplateEngineKind.Velocity,
        configure: (FieldsMetadata) -> Unit = {},
    ) {
        val doc = createTempFile()
        doc.deleteOnExit()
        try {
            // Each file stream is closed by use before the next step, so conversion reads a fully
            // written document; the caller's streams are left open.
            FileOutputStream(doc).use { generateDocument(template, data, it, templateEngineKind, configure) }
            FileInputStream(doc).use { Pdf.convertDocumentToPdf(it, outputStream) }
        } finally {
            // The temporary file is deleted whether rendering succeeds or throws.
            doc.delete()
        }
    }
}
