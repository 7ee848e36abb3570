// Stand-in for the collection server, written for running and testing the app here.
package com.tornevan.handheldamr.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small working replacement of the collection server on the JDK's HttpServer, bound to 127.0.0.1.
 * It reads its accounts, projects and scripts from [dataDir] (see data/) and keeps everything it is
 * sent in [stateDir]:
 *
 *   tokens/<token>                          worker id of a login token
 *   <pin>/session.json                      {pin, projectID, email, worker, script, status: open|closed|abandoned}
 *   <pin>/files/<name>                      uploaded files under the name the app sent (conversation turns too)
 *   <pin>/prompts/<promptnum>/<corpuscode>.json   per prompt: complete, skipped, prompttype, file, filehash,
 *                                           transcription, predictedTx, deviceinfo; conversations: convohash,
 *                                           sequencecount, turns {"<sequenceno>": {file, filehash, speakerno, transcription}}
 *   <pin>/chunks/<promptnum>/<corpuscode>/<sequenceno or 0>/<n>.chunk   chunks kept until their file is assembled
 *   <pin>/log.txt                           log messages, appended
 *   <pin>~<n>/                              an earlier closed or abandoned session of a static PIN, moved aside
 *   feedback/<time>-<n>.json                feedback posts
 *
 * Sub-error codes: 5000 ok, 5001 missing or bad field, 5002 filehash mismatch (send all chunks again),
 * 5003 chunkhash mismatch, 5004 prompt not in the script, 5005 bad credentials or token, 5006 session
 * not found/closed/abandoned, 5010 PIN not in that project, 5011 no prompts, 5012 app too old,
 * 5013 unsupported os, 5015 conversation changed (send it again with resetconvo), 5017 script does not parse.
 */
class CollectionServer(private val dataDir: File, val stateDir: File, private val port: Int = 0) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    /** Starts listening and returns the base URL, e.g. http://127.0.0.1:8089. */
    fun start(): String {
        stateDir.mkdirs()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        executor = Executors.newCachedThreadPool()
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    // Small readers of the state for tests.
    fun sessionStatus(pin: String): String? = File(stateDir, "$pin/session.json").takeIf { it.exists() }?.let { readJson(it).str("status") }
    fun uploadedFiles(pin: String): List<File> = File(stateDir, "$pin/files").listFiles()?.sortedBy { it.name } ?: emptyList()
    fun logText(pin: String): String = File(stateDir, "$pin/log.txt").takeIf { it.exists() }?.readText() ?: ""
    fun feedbackFiles(): List<File> = File(stateDir, "feedback").listFiles()?.sortedBy { it.name } ?: emptyList()
    /** Each request answered, in order: when (ms) and "POST /amr/v6/pins/1/files/chunk 200". */
    val answered: MutableList<Pair<Long, String>> = CopyOnWriteArrayList()

    /** For tests: sees each request before it is routed; one it holds true for is answered as a failing gateway would, with a 502 page. */
    @Volatile internal var gateway: ((Req) -> Boolean)? = null

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val req = readRequest(ex)
            if (gateway?.invoke(req) == true) Resp(502, "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray(), "text/html")
            else synchronized(lock) { route(req) }
        } catch (e: Exception) {
            e.printStackTrace()
            err(500, 5001, e.toString())
        }
        answered.add(System.currentTimeMillis() to "${ex.requestMethod} ${ex.requestURI.path} ${resp.code}")
        ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, resp.body.size.toLong())
        ex.responseBody.use { it.write(resp.body) }
    }

    private fun route(r: Req): Resp {
        val seg = r.path.removePrefix("/amr/v6/").trimEnd('/').split('/')
        return when {
            r.method == "POST" && seg == listOf("login") -> login(r)
            r.method == "GET" && seg == listOf("projects") -> projects(r)
            r.method == "GET" && seg.size == 3 && seg[0] == "project" && seg[2] == "staticPins" -> staticPins(r, seg[1])
            r.method == "POST" && seg == listOf("feedback") -> feedback(r, null)
            seg.size >= 3 && seg[0] == "pins" -> when ("${r.method} ${seg.drop(2).joinToString("/")}") {
                "POST sessions" -> sessions(r, seg[1])
                "GET script" -> script(r, seg[1])
                "GET files" -> filesStatus(r, seg[1])
                "POST files" -> upload(r, seg[1])
                "POST files/chunk" -> chunk(r, seg[1])
                "POST close" -> finish(r, seg[1], "closed")
                "POST abandon" -> finish(r, seg[1], "abandoned")
                "POST log" -> log(r, seg[1])
                "POST feedback" -> feedback(r, seg[1])
                else -> err(404, 5001, "No such call: ${r.method} ${r.path}")
            }
            else -> err(404, 5001, "No such call: ${r.method} ${r.path}")
        }
    }

    // ---- data ----

    private fun workers() = readJson(File(dataDir, "workers.json")).list("workers")
    private fun projects() = readJson(File(dataDir, "projects.json")).list("projects")
    private fun project(id: String?) = projects().firstOrNull { it.str("project_id") == id }
    private fun JsonObject.hasWorker(id: String) = getAsJsonArray("workers")?.any { it.asString == id } == true

    /** Worker id of the token in the Authorization header. */
    private fun tokenWorker(r: Req): String? {
        val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        if (!token.matches(SAFE)) return null
        return File(stateDir, "tokens/$token").takeIf { it.exists() }?.readText()
    }

    // ---- worker account ----

    private fun login(r: Req): Resp {
        val w = workers().firstOrNull {
            it.str("email").equals(r.p("email"), ignoreCase = true) && it.str("password") == r.p("password")
        } ?: return err(401, 5005, "Incorrect email or password")
        val id = w.str("worker_connect_id")!!
        val token = UUID.randomUUID().toString().replace("-", "")
        File(stateDir, "tokens").mkdirs()
        File(stateDir, "tokens/$token").writeText(id)
        return ok(obj("access_token" to token, "worker_connect_id" to id))
    }

    private fun projects(r: Req): Resp {
        val worker = tokenWorker(r) ?: return err(401, 5005, "Invalid token")
        return ok(JsonArray().apply {
            projects().filter { it.hasWorker(worker) }.forEach { p ->
                add(obj(*listOf("project_id", "project_name", "type", "connect_project_status").map { it to p.str(it) }.toTypedArray()))
            }
        })
    }

    private fun staticPins(r: Req, projectId: String): Resp {
        val worker = tokenWorker(r) ?: return err(401, 5005, "Invalid token")
        val p = project(projectId) ?: return err(404, 5001, "No project $projectId")
        if (!p.hasWorker(worker)) return err(401, 5005, "Project $projectId is not this worker's")
        return ok(JsonArray().apply {
            p.list("pins").forEach {
                add(obj("pin" to it.str("pin"), "pinId" to it.get("pinId").asInt, "scriptId" to it.str("scriptId"),
                    "scriptNumber" to it.str("scriptNumber"), "script_name" to it.str("script_name")))
            }
        })
    }

    // ---- sessions ----

    private fun sessions(r: Req, pin: String): Resp {
        val projectId = r.p("projectID")
        val dynamic = workers().any { it.str("worker_connect_id") == pin }
        val p: JsonObject
        val scriptName: String
        if (dynamic) {
            p = project(projectId)?.takeIf { it.str("type") == "dynamic" && it.hasWorker(pin) }
                ?: return err(401, 5005, "No dynamic project $projectId for worker $pin")
            scriptName = p.str("script")!!
        } else {
            val owner = projects().firstOrNull { pr -> pr.list("pins").any { it.str("pin") == pin } }
                ?: return err(401, 5005, "Unknown PIN $pin")
            if (owner.str("project_id") != projectId)
                return ok(obj("subErrorCode" to 5010, "subStatus" to "PIN $pin does not belong to project $projectId"))
            p = owner
            scriptName = owner.list("pins").first { it.str("pin") == pin }.str("script") ?: owner.str("script")!!
        }
        val osList = p.getAsJsonArray("os")?.map { it.asString } ?: listOf("android")
        if (r.p("os") !in osList) return status(5013, "OS ${r.p("os")} is not supported")
        p.str("min_app_version")?.let { if (olderThan(r.p("app_version"), it)) return status(5012, "App version must be at least $it") }
        val prompts = try {
            scriptPrompts(File(dataDir, "scripts/$scriptName"))
        } catch (e: Exception) {
            return status(5017, "Invalid script: ${e.message}")
        }
        if (prompts.isEmpty()) return status(5011, "No prompts available")

        val sessionPin = if (dynamic) {
            stateDir.listFiles()?.map { File(it, "session.json") }?.filter { it.exists() }?.map { readJson(it) }
                ?.firstOrNull { it.str("worker") == pin && it.str("projectID") == projectId && it.str("status") == "open" }?.str("pin")
                ?: generateSequence(900001) { it + 1 }.map { it.toString() }
                    .first { n -> !File(stateDir, n).exists() && projects().none { pr -> pr.list("pins").any { it.str("pin") == n } } }
        } else pin
        val dir = File(stateDir, sessionPin)
        val old = File(dir, "session.json").takeIf { it.exists() }?.let { readJson(it) }
        if (old == null || old.str("status") != "open") {
            if (dir.exists()) dir.renameTo(generateSequence(1) { it + 1 }.map { File(stateDir, "$sessionPin~$it") }.first { !it.exists() })
            dir.mkdirs()
            writeJson(File(dir, "session.json"), obj("pin" to sessionPin, "projectID" to projectId, "email" to r.p("email"),
                "worker" to (if (dynamic) pin else null), "script" to scriptName, "status" to "open"))
        }
        return ok(obj("subErrorCode" to 5000, "subStatus" to "Session ready", "result" to obj(
            "pin" to sessionPin, "projectID" to projectId, "number" to p.str("number"), "project" to p.str("project_name"),
            "scriptPath" to "http://${r.header("Host") ?: "127.0.0.1"}/amr/v6/pins/$sessionPin/script",
            "language" to p.str("language"))))
    }

    /** The session of [pin] (matching projectID when sent); with [open], only while it is open. */
    private fun session(r: Req, pin: String, open: Boolean = true): JsonObject? {
        if (!pin.matches(SAFE)) return null
        val f = File(stateDir, "$pin/session.json")
        if (!f.exists()) return null
        val s = readJson(f)
        if (r.p("projectID") != null && r.p("projectID") != s.str("projectID")) return null
        return s.takeIf { !open || it.str("status") == "open" }
    }

    private fun gone() = err(401, 5006, "Session not found, closed or abandoned")

    private fun script(r: Req, pin: String): Resp {
        val s = session(r, pin) ?: return gone()
        return Resp(200, zipFolder(File(dataDir, "scripts/${s.str("script")}")), "application/zip")
    }

    private fun finish(r: Req, pin: String, status: String): Resp {
        val s = session(r, pin) ?: return gone()
        s.addProperty("status", status)
        writeJson(File(stateDir, "$pin/session.json"), s)
        return ok(obj("subErrorCode" to 5000, "subStatus" to "Session $status"))
    }

    private fun log(r: Req, pin: String): Resp {
        session(r, pin, open = false) ?: return gone()
        val message = r.p("message") ?: return err(400, 5001, "No message")
        File(stateDir, "$pin/log.txt").appendText(message + "\n")
        return ok(obj("subErrorCode" to 5000, "subStatus" to "Logged"))
    }

    private fun feedback(r: Req, pin: String?): Resp {
        val keys = listOf("name", "email", "log", "content", "os", "app_version", "projectID")
        if (listOf("name", "email", "content").any { r.p(it).isNullOrBlank() }) return err(400, 5001, "name, email and content are required")
        val dir = File(stateDir, "feedback").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
        val file = generateSequence(1) { it + 1 }.map { File(dir, "$stamp-$it.json") }.first { !it.exists() }
        writeJson(file, obj("pin" to pin, *keys.map { it to r.p(it) }.toTypedArray()))
        return ok(obj("subErrorCode" to 5000, "subStatus" to "Feedback received"))
    }

    // ---- files ----

    private fun record(pin: String, num: Int, code: String) =
        File(stateDir, "$pin/prompts/$num/$code.json").takeIf { it.exists() }?.let { readJson(it) }

    private fun saveRecord(pin: String, num: Int, code: String, rec: JsonObject) =
        writeJson(File(stateDir, "$pin/prompts/$num/$code.json").apply { parentFile.mkdirs() }, rec)

    private fun filesStatus(r: Req, pin: String): Resp {
        val s = session(r, pin) ?: return gone()
        val dir = File(stateDir, pin)
        val keys = sortedSetOf(compareBy<Pair<Int, String>>({ it.first }, { it.second }))
        File(dir, "prompts").listFiles()?.forEach { n -> n.listFiles()?.forEach { keys.add(n.name.toInt() to it.nameWithoutExtension) } }
        File(dir, "chunks").listFiles()?.forEach { n -> n.listFiles()?.forEach { keys.add(n.name.toInt() to it.name) } }
        val uploaded = JsonArray()
        val uploading = JsonArray()
        for ((num, code) in keys) {
            val rec = record(pin, num, code)
            if (rec?.get("complete")?.asBoolean == true) {
                uploaded.add(obj("promptnum" to num, "corpuscode" to code, "skipped" to (rec.get("skipped")?.asBoolean ?: false)))
                continue
            }
            fun chunksOf(seq: String) = (File(dir, "chunks/$num/$code/$seq").list()?.toList() ?: emptyList())
                .sortedBy { it.substringBefore('.').toInt() }
            val sequences = JsonObject()
            File(dir, "chunks/$num/$code").list()?.filter { it != "0" }?.forEach { sequences.add(it, obj("chunks" to chunksOf(it), "uploaded" to false)) }
            rec?.getAsJsonObject("turns")?.keySet()?.forEach { sequences.add(it, obj("chunks" to emptyList<String>(), "uploaded" to true)) }
            uploading.add(obj("promptnum" to num, "corpuscode" to code, "chunks" to chunksOf("0"), "sequences" to sequences))
        }
        val numSkippable = project(s.str("projectID"))?.get("numskippable")?.asInt ?: 0
        return ok(obj("result" to obj("uploaded" to uploaded, "uploading" to uploading, "numskippable" to numSkippable)))
    }

    /** promptnum and corpuscode of an upload, when the session's script has that prompt. */
    private fun promptOf(r: Req, s: JsonObject): Pair<Int, String>? {
        val key = (r.p("promptnum")?.toIntOrNull() ?: return null) to (r.p("corpuscode") ?: return null)
        return key.takeIf { it in scriptPrompts(File(dataDir, "scripts/${s.str("script")}")) }
    }

    private fun upload(r: Req, pin: String): Resp {
        val s = session(r, pin) ?: return gone()
        val (num, code) = promptOf(r, s) ?: return err(400, 5004, "No prompt ${r.p("promptnum")}/${r.p("corpuscode")} in the script")
        val file = r.files["file"]
        if (r.p("skipped") == "true" || (file == null && r.p("prompttype") == "instruction")) {
            saveRecord(pin, num, code, fields(r, "complete" to true, "skipped" to (r.p("skipped") == "true")))
            return ok(result(true, emptyList()))
        }
        file ?: return err(400, 5001, "No file")
        if (!md5(file.bytes).equals(r.p("filehash"), ignoreCase = true)) return err(400, 5002, "filehash does not match the file")
        return storeFile(r, pin, num, code, file.filename, file.bytes) ?: ok(result(true, emptyList()))
    }

    private fun chunk(r: Req, pin: String): Resp {
        val s = session(r, pin) ?: return gone()
        val (num, code) = promptOf(r, s) ?: return err(400, 5004, "No prompt ${r.p("promptnum")}/${r.p("corpuscode")} in the script")
        val part = r.files["chunk"] ?: return err(400, 5001, "No chunk")
        val n = r.p("chunknum")?.toIntOrNull()
        val total = r.p("totalchunks")?.toIntOrNull()
        if (n == null || total == null || n !in 1..total) return err(400, 5001, "Bad chunknum or totalchunks")
        val seq = if (r.p("prompttype") == "conversation") r.p("sequenceno")?.toIntOrNull() ?: return err(400, 5001, "No sequenceno") else 0
        val chunksDir = File(stateDir, "$pin/chunks")
        val dir = File(chunksDir, "$num/$code/$seq")
        if (r.p("resetchunks") == "true") dir.deleteRecursively()
        if (!md5(part.bytes).equals(r.p("chunkhash"), ignoreCase = true)) return err(400, 5003, "chunkhash does not match the chunk")
        dir.mkdirs()
        File(dir, "$n.chunk").writeBytes(part.bytes)
        val have = (1..total).filter { File(dir, "$it.chunk").exists() }.map { "$it.chunk" }
        if (have.size < total) return ok(result(false, have))
        val whole = ByteArrayOutputStream().apply { have.forEach { write(File(dir, it).readBytes()) } }.toByteArray()
        dir.deleteRecursively()
        generateSequence(dir.parentFile) { it.parentFile }.takeWhile { it != chunksDir }.forEach { it.delete() }
        if (!md5(whole).equals(r.p("filehash"), ignoreCase = true))
            return err(400, 5002, "The assembled file does not match filehash; send all chunks again")
        return storeFile(r, pin, num, code, part.filename.replace(Regex("""\.[0-9]+\.chunk$"""), ""), whole) ?: ok(result(true, have))
    }

    /** Writes beside the folder and moves the file in, so that a listing never shows it half written. */
    private fun File.writeWhole(bytes: ByteArray) {
        File(parentFile.parentFile, "$name.part").apply { writeBytes(bytes) }.renameTo(this)
    }

    /** Stores a whole, checked file; null when stored, else the error to answer. */
    private fun storeFile(r: Req, pin: String, num: Int, code: String, filename: String, bytes: ByteArray): Resp? {
        val name = File(filename).name
        val target = File(stateDir, "$pin/files/$name")
        if (r.p("prompttype") != "conversation") {
            target.parentFile.mkdirs()
            target.writeWhole(bytes)
            saveRecord(pin, num, code, fields(r, "complete" to true, "skipped" to false, "file" to name))
            return null
        }
        val seq = r.p("sequenceno")?.toIntOrNull()
        val count = r.p("sequencecount")?.toIntOrNull()
        val convoHash = r.p("convohash")
        if (seq == null || count == null || convoHash == null) return err(400, 5001, "sequenceno, sequencecount and convohash are required")
        var rec = record(pin, num, code)
        if (rec != null && r.p("resetconvo") == "true") {
            rec.getAsJsonObject("turns").entrySet().forEach { File(stateDir, "$pin/files/${it.value.asJsonObject.str("file")}").delete() }
            rec = null
        }
        if (rec != null && rec.str("convohash") != convoHash)
            return err(400, 5015, "The conversation changed; send it again with resetconvo")
        rec = rec ?: fields(r, "turns" to JsonObject()).apply { remove("filehash") }
        target.parentFile.mkdirs()
        target.writeWhole(bytes)
        val turns = rec.getAsJsonObject("turns")
        turns.add(seq.toString(), obj("file" to name, "filehash" to r.p("filehash"), "speakerno" to r.p("speakerno"), "transcription" to r.p("transcription")))
        rec.addProperty("convohash", convoHash)
        rec.addProperty("sequencecount", count)
        val all = (1..count).map { turns.getAsJsonObject(it.toString()) }
        val complete = all.none { it == null }
        rec.addProperty("complete", complete)
        rec.addProperty("skipped", false)
        if (complete && md5(all.joinToString("") { it.str("filehash")!! }.toByteArray()) != convoHash.lowercase()) {
            rec.addProperty("complete", false)
            saveRecord(pin, num, code, rec)
            return err(400, 5015, "The turns do not match convohash; send the conversation again with resetconvo")
        }
        saveRecord(pin, num, code, rec)
        return null
    }

    private fun fields(r: Req, vararg extra: Pair<String, Any?>) = obj(
        *listOf("promptnum", "corpuscode", "prompttype", "filehash", "transcription", "predictedTx", "deviceinfo")
            .filter { r.p(it) != null }.map { it to r.p(it) }.toTypedArray(), *extra)

    private fun result(completed: Boolean, uploaded: List<String>) =
        obj("subErrorCode" to 5000, "subStatus" to "OK", "result" to obj("completed" to completed, "uploaded" to uploaded))

    private fun status(code: Int, message: String) = ok(obj("subErrorCode" to code, "subStatus" to message))
}

/** Starts the stand-in: args port (8089), data folder (stubs/server/data), state folder (a new temp folder). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val data = File(args.getOrNull(1) ?: "stubs/server/data")
    val state = args.getOrNull(2)?.let { File(it) } ?: Files.createTempDirectory("amr-server-state").toFile()
    val url = CollectionServer(data, state, port).start()
    println("Collection server stand-in listening at $url (data: ${data.absolutePath}, state: ${state.absolutePath})")
}
