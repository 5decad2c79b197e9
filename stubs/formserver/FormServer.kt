/*
 * Stand-in for the form server that the app logs in to and syncs with, which can't be had here.
 * A small working server for the API the app calls, written from the app's callers:
 *   POST api/login        form fields username, password -> {"access_token"}; 401 for other accounts
 *   GET  api/forms        -> {"forms": [{form_id, title, description, version, schema}]}, from the
 *                         schema files (*.json) in the forms folder
 *   POST api/submissions  a SubmissionPayload; kept (memory and <data>/submissions) and logged;
 *                         -> {"success", "submission_id", "message"}; 422 for an unknown form_id
 *   POST api/media        multipart submission_id, type, file; stored as <data>/media/<id>/<type>/
 * Every call but login needs "Authorization: Bearer <token>" with a token this server issued.
 * It listens on the loopback address only. Run it as the README says.
 */
package formserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FormServer(port: Int, private val accounts: Map<String, String>, private val formsDir: File, private val dataDir: File) {
    private val gson = Gson()
    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Accepted submissions, by the id this server gave them. */
    val submissions = ConcurrentHashMap<String, JsonObject>()
    val url: String get() = "http://${http.address.address.hostAddress}:${http.address.port}/"

    init {
        route("api/login", "POST", needsToken = false, this::login)
        route("api/forms", "GET", needsToken = true) { send(it, 200, mapOf("forms" to forms().values)) }
        route("api/submissions", "POST", needsToken = true, this::submit)
        route("api/media", "POST", needsToken = true, this::media)
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun route(path: String, method: String, needsToken: Boolean, handler: (HttpExchange) -> Unit) {
        http.createContext("/$path") { ex ->
            try {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                when {
                    ex.requestMethod != method -> send(ex, 405, mapOf("detail" to "Use $method"))
                    needsToken && (token == null || token !in tokens) -> send(ex, 401, mapOf("detail" to "Not authenticated"))
                    else -> handler(ex)
                }
            } catch (e: Exception) {
                send(ex, 400, mapOf("detail" to "Bad request: ${e.message}"))
            } finally {
                ex.close()
            }
        }
    }

    private fun login(ex: HttpExchange) {
        val fields = String(ex.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val user = fields["username"]
        if (user == null || accounts[user] == null || accounts[user] != fields["password"]) {
            log("login refused for $user")
            return send(ex, 401, mapOf("detail" to "Invalid username or password"))
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        log("login $user")
        send(ex, 200, mapOf("access_token" to token, "token_type" to "bearer"))
    }

    /** Each schema file as the form list shows it, by form_id. */
    private fun forms(): Map<String, JsonObject> =
        (formsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).sorted().associate { f ->
            val schema = JsonParser.parseString(f.readText()).asJsonObject
            val id = schema["form_id"].asString
            id to JsonObject().apply {
                addProperty("form_id", id)
                addProperty("title", schema["title"].asString)
                addProperty("description", schema["description"]?.asString)
                addProperty("version", schema["version"]?.asInt ?: 1)
                add("schema", schema)
            }
        }

    private fun submit(ex: HttpExchange) {
        val payload = JsonParser.parseString(String(ex.requestBody.readBytes())).asJsonObject
        val formId = payload["form_id"]?.asString
        if (formId !in forms()) return send(ex, 422, mapOf("detail" to "Unknown form_id: $formId"))
        if (payload["submission_id"] == null) return send(ex, 422, mapOf("detail" to "submission_id is required"))
        val id = "srv-" + UUID.randomUUID()
        submissions[id] = payload
        File(dataDir, "submissions/$id.json").apply { parentFile.mkdirs() }.writeText(payload.toString())
        log("submission $id for $formId: $payload")
        send(ex, 201, mapOf("success" to true, "submission_id" to id, "message" to "Submission received"))
    }

    private fun media(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        val parts = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
            .filter { "\r\n\r\n" in it }
            .associate { part ->
                val head = part.substringBefore("\r\n\r\n")
                val name = Regex("; name=\"([^\"]*)\"").find(head)!!.groupValues[1]
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
            }
        val id = parts["submission_id"]?.second
        val type = parts["type"]?.second
        val (fileName, content) = parts["file"] ?: (null to null)
        if (id == null || type == null || fileName == null || content == null) {
            return send(ex, 422, mapOf("detail" to "submission_id, type and file are required"))
        }
        val file = File(dataDir, "media/$id/$type/${File(fileName).name}").apply { parentFile.mkdirs() }
        file.writeBytes(content.toByteArray(Charsets.ISO_8859_1))
        log("media $type for $id: ${file.path} (${file.length()} bytes)")
        send(ex, 201, mapOf("success" to true, "path" to file.path))
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun log(message: String) = println("[form server] $message")
}

/** Arguments: port, then accounts as username:password. Forms come from stubs/forms. */
fun main(args: Array<String>) {
    val accounts = args.drop(1).associate { it.substringBefore(":") to it.substringAfter(":") }
    val server = FormServer(args[0].toInt(), accounts, File("stubs/forms"), File("target/stub-server")).start()
    println("[form server] listening on ${server.url} with forms from stubs/forms")
}
