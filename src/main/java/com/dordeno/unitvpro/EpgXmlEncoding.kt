/*
 * Chooses the character encoding of an EPG XML feed by sniffing its first bytes, then decodes
 * programme titles and descriptions with it. detect peeks at up to 8192 bytes through mark and
 * reset, so the caller's stream still starts at its first byte afterwards. It ranks a byte order
 * mark first, then the XML declaration, then the HTTP charset, then UTF-8 when the sample decodes
 * cleanly, and otherwise falls back to Windows-1252. parseTextsForTest runs the same choice on a
 * byte array, parses the text as DOM and cleans each title and description with sanitizeText.
 */
package com.dordeno.unitvpro

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal object EpgXmlEncoding {
    private val xmlEncodingRegex = Regex(
        """<\?xml\s+[^>]*encoding\s*=\s*(['"])([^'"]+)\1""",
        RegexOption.IGNORE_CASE,
    )
    private val httpCharsetRegex = Regex(
        """charset\s*=\s*([^;\s]+)""",
        RegexOption.IGNORE_CASE,
    )

    fun detect(input: BufferedInputStream, contentType: String): EpgXmlEncodingInfo {
        // The mark limit equals the sample size, so reset stays valid after a full sample is read.
        // An empty stream makes read return -1, which leaves an empty prefix that counts as valid
        // UTF-8.
        input.mark(8192)
        val sample = ByteArray(8192)
        val sampleLength = input.read(sample)
        input.reset()
        val prefix = if (sampleLength > 0) sample.copyOf(sampleLength) else ByteArray(0)

        val bomEncoding = when {
            prefix.size >= 3 &&
                prefix[0] == 0xEF.toByte() &&
                prefix[1] == 0xBB.toByte() &&
                prefix[2] == 0xBF.toByte() -> "UTF-8"
            prefix.size >= 2 &&
                prefix[0] == 0xFE.toByte() &&
                prefix[1] == 0xFF.toByte() -> "UTF-16BE"
            prefix.size >= 2 &&
                prefix[0] == 0xFF.toByte() &&
                prefix[1] == 0xFE.toByte() -> "UTF-16LE"
            else -> null
        }

        // A header such as text/xml; charset="ISO-8859-1" yields ISO-8859-1 once the quotes are
        // trimmed; a name the JVM does not support becomes null, so the fallback chain moves on.
        val httpEncoding = httpCharsetRegex.find(contentType)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim('"', '\'')
            ?.takeIf { isSupportedCharset(it) }

        // EPG XML declarations are ASCII. Scanning as ISO-8859-1 avoids throwing
        // on legacy non-UTF-8 bytes while still reading the declaration safely.
        val xmlEncoding = xmlEncodingRegex.find(prefix.toString(Charsets.ISO_8859_1))
            ?.groupValues
            ?.getOrNull(2)
            ?.takeIf { isSupportedCharset(it) }
        val utf8Valid = isValidUtf8(prefix, endOfInput = sampleLength < sample.size)

        // Example: with no BOM, no declaration and no header charset, a lone 0xE9 byte followed by
        // ASCII text fails UTF-8 decoding, so Windows-1252 is chosen.
        return EpgXmlEncodingInfo(
            httpEncoding = httpEncoding,
            xmlEncoding = xmlEncoding,
            effectiveEncoding = bomEncoding ?: xmlEncoding ?: httpEncoding ?: if (utf8Valid) "UTF-8" else "Windows-1252",
            utf8PrefixValid = utf8Valid,
            bomPresent = bomEncoding != null,
        )
    }

    fun sanitizeText(value: String): String =
        value.filter { it == '\n' || it == '\r' || it == '\t' || it.code >= 32 }
            .replace(Regex("[ \\t\\r\\n]+"), " ")
            .trim()

    fun parseTextsForTest(bytes: ByteArray, contentType: String): List<Pair<String, String>> {
        val info = detect(BufferedInputStream(ByteArrayInputStream(bytes)), contentType)
        // Decoding with a named charset keeps a leading BOM as U+FEFF, which is stripped here
        // before parsing.
        val text = String(bytes, Charset.forName(info.effectiveEncoding))
            .removePrefix("\uFEFF")
        val factory = DocumentBuilderFactory.newInstance().apply {
            // External entities and DTDs are never fetched; unsupported features are skipped.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val document = factory
            .newDocumentBuilder()
            .parse(InputSource(StringReader(text)))
        val programmes = document.getElementsByTagName("programme")
        return buildList {
            repeat(programmes.length) { index ->
                val programme = programmes.item(index) as Element
                // Only the first title and the first desc under each programme are read; a missing
                // element gives an empty string.
                val title = programme.getElementsByTagName("title").item(0)?.textContent.orEmpty()
                val detail = programme.getElementsByTagName("desc").item(0)?.textContent.orEmpty()
                add(sanitizeText(title) to sanitizeText(detail))
            }
        }
    }

    /**
     * Charset.forName throws on an illegal or unknown name; catching the exception turns both
     * cases into false.
     */
    private fun isSupportedCharset(name: String): Boolean =
        runCatching { Charset.forName(name) }.isSuccess

    /**
     * REPORT makes bad bytes an error instead of being replaced, so any invalid sequence returns
     * false. An empty array counts as valid. A sample cut short of the end of the input may end
     * inside a character, which is not an error.
     */
    private fun isValidUtf8(bytes: ByteArray, endOfInput: Boolean): Boolean =
        !Charset.forName("UTF-8")
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.size), endOfInput)
            .isError
}
