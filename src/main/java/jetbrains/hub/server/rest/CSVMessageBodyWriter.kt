/*
 * JAX-RS writer that renders a response entity as UTF-8 CSV. writeTo turns the entity into rows
 * with toCSV and each row into cells with toRecord, then prints one CSV record per row. Error
 * objects become field and value pairs.
 */
package jetbrains.hub.server.rest

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.dto.ErrorJSON

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

@Provider
@Produces("text/csv")
class CSVMessageBodyWriter : MessageBodyWriter<Any> {
  /**
   * Accepts every type; an entity that is neither a collection nor an error becomes a single empty
   * record.
   */
  override fun isWriteable(type: Class<*>?, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) = true

  /**
   * Returning -1 tells the runtime the length is unknown in advance.
   */
  override fun getSize(data: Any?, type: Class<*>?, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) = -1L

  override fun writeTo(data: Any?,
                       type: Class<*>?,
                       genericType: Type?,
                       annotations: Array<out Annotation>?,
                       mediaType: MediaType?,
                       httpHeaders: MultivaluedMap<String, Any>?,
                       entityStream: OutputStream) {
    // A null entity writes nothing; use closes the printer, and with it the writer and the entity
    // stream.
    if (data != null) {
      CSVPrinter(OutputStreamWriter(entityStream, Charsets.UTF_8), CSVFormat.DEFAULT).use { printer ->
        data.toCSV().forEach { printer.printRecord(it.asIterable()) }
      }
    }
  }

  private fun Any.toCSV(): Sequence<Sequence<String>> =
      when (this) {
        is Sequence<*> -> map { it.toRecord() }
        is Iterable<*> -> asSequence().map { it.toRecord() }
        is Array<*> -> asSequence().map { it.toRecord() }
        is ErrorJSON -> sequenceOf(
            "Code" to error_code,
            "Error" to error,
            "Description" to error_description,
            "Developer Message" to error_developer_message
        )
            .filter { it.second != null }
            .map { (field, value) -> sequenceOf(field, value.toString()) }
        else -> sequenceOf(toRecord())
      }

  /**
   * Cells come from each element's toString, and nulls become empty cells; a non-collection row
   * has no cells, so a list of strings prints one empty record per string.
   */
  private fun Any?.toRecord(): Sequence<String> =
      when (this) {
        is Sequence<*> -> map { it?.toString() ?: "" }
        is Iterable<*> -> asSequence().map { it?.toString() ?: "" }
        else -> emptySequence()
      }
}
