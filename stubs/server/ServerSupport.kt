// Stand-in for the collection server, written for running and testing the app here.
package com.tornevan.handheldamr.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Names that may become one path segment in the state folder. */
internal val SAFE = Regex("[A-Za-z0-9_-]+") // no "/", "." or "~"

private val gson = GsonBuilder().disableHtmlEscaping().create()

internal class Part(val filename: String, val bytes: ByteArray)

/** One request: query arguments and form fields merged in [params] (form fields win), file parts in [files]. */
internal class Req(val method: String, val path: String, val params: Map<String, String>, val files: Map<String, Part>, private val headers: Headers) {
    fun p(name: String): String? = params[name]
    fun header(name: String): String? = headers.getFirst(name)
}

internal class Resp(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

internal fun ok(json: JsonElement) = Resp(200, gson.toJson(json).toByteArray())
internal fun err(code: Int, sub: Int, message: String) = Resp(code, gson.toJson(obj("subErrorCode" to sub, "subStatus" to message)).toByteArray())

internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
internal fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
internal fun readJson(f: File): JsonObject = JsonParser.parseString(f.readText()).asJsonObject
internal fun writeJson(f: File, json: JsonObject) = f.writeText(gson.toJson(json))

internal fun readRequest(ex: HttpExchange): Req {
    val params = LinkedHashMap(decodeForm(ex.requestURI.rawQuery))
    val files = HashMap<String, Part>()
    val body = ex.requestBody.use { it.readBytes() }
    val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
    if (type.startsWith("multipart/")) {
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: error("No boundary")
        parseMultipart(body, boundary, params, files)
    } else if (type.startsWith("application/x-www-form-urlencoded")) {
        params.putAll(decodeForm(String(body, Charsets.UTF_8)))
    }
    return Req(ex.requestMethod, ex.requestURI.path, params, files, ex.requestHeaders)
}

private fun decodeForm(s: String?): Map<String, String> =
    (s ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** multipart/form-data by hand: text parts go to [fields], parts with a filename to [files]. */
private fun parseMultipart(body: ByteArray, boundary: String, fields: MutableMap<String, String>, files: MutableMap<String, Part>) {
    val s = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
    val delimiter = "--$boundary"
    var pos = s.indexOf(delimiter)
    while (pos >= 0 && !s.startsWith("--", pos + delimiter.length)) {
        val headEnd = s.indexOf("\r\n\r\n", pos)
        val next = s.indexOf("\r\n$delimiter", headEnd + 4)
        if (headEnd < 0 || next < 0) break
        val head = s.substring(pos, headEnd)
        val name = Regex("(?<![A-Za-z])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val bytes = body.copyOfRange(headEnd + 4, next)
        if (name != null) {
            if (filename != null) files[name] = Part(filename, bytes) else fields[name] = String(bytes, Charsets.UTF_8)
        }
        pos = next + 2
    }
}

/** MD5 as the app writes it: 32 lower-case hex digits. */
internal fun md5(bytes: ByteArray): String =
    BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16).padStart(32, '0')

/** Every file of [dir] as a zip, entries relative to it, each sub-folder with its entry first, as zip tools write. */
internal fun zipFolder(dir: File): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        dir.walkTopDown().filter { it != dir }.sortedBy { it.path }.forEach {
            val name = it.relativeTo(dir).invariantSeparatorsPath
            zip.putNextEntry(ZipEntry(if (it.isDirectory) "$name/" else name))
            if (it.isFile) zip.write(it.readBytes())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** True when version [v] (e.g. "2.3.1") is below [min]; a missing or odd version counts as 0. */
internal fun olderThan(v: String?, min: String): Boolean {
    val a = (v ?: "").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val b = min.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } < b.getOrElse(i) { 0 }
    }
    return false
}

private val PROMPT_TYPES = setOf("instruction", "recording", "image", "video", "input", "conversation")

/**
 * The (promptnum, corpuscode) of each prompt of the script in [dir], read as the app reads it:
 * script.csv (header row; Type, Prompt, Corpus Code, Attributes, Inputs for input rows; numbers
 * count rows from 1), else Scripts/prompts.xml or Scripts/testprompts.xml (scriptitem number and
 * corpuscode). Throws when the script is missing or does not parse.
 */
internal fun scriptPrompts(dir: File): List<Pair<Int, String>> {
    val csv = File(dir, "script.csv")
    if (csv.exists()) {
        val rows = parseCsv(csv.readText())
        val header = rows.firstOrNull() ?: error("Empty script.csv")
        fun List<String>.col(name: String): String =
            getOrNull(header.indexOf(name).also { require(it >= 0) { "No column $name" } }) ?: error("Row too short: $this")
        return rows.drop(1).mapIndexed { i, row ->
            val type = row.col("Type")
            require(type in PROMPT_TYPES) { "Invalid prompt type: $type" }
            row.col("Attributes").takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
            if (type == "input") JsonParser.parseString(row.col("Inputs")).asJsonArray
            row.col("Prompt")
            (i + 1) to row.col("Corpus Code")
        }
    }
    val xml = listOf("Scripts/prompts.xml", "Scripts/testprompts.xml").map { File(dir, it) }.firstOrNull { it.exists() }
        ?: error("Script not found")
    val items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("scriptitem")
    return (0 until items.length).map { items.item(it) as Element }.map { it.getAttribute("number").toInt() to it.getAttribute("corpuscode") }
}

/** RFC 4180 CSV: quoted cells may hold commas, doubled quotes and line breaks; blank lines are dropped. */
internal fun parseCsv(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            quoted && c == '"' -> quoted = false
            quoted -> cell.append(c)
            c == '"' -> quoted = true
            c == ',' -> { row.add(cell.toString()); cell.clear() }
            c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf() }
            c != '\r' -> cell.append(c)
        }
        i++
    }
    if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
    return rows.filter { it != listOf("") }
}
