// The cloud stand-in: a small working replacement of the app's cloud service, for tests and local
// runs. It serves https://service.example/v1/... and https://apps.example/download/android on
// 127.0.0.1:443 (see README.md for the certificate, hosts file and JVM flags it needs).
//
// Its run controls live in system properties ("standin.*"), not in fields, so that every copy of
// this class (Robolectric loads one per sandbox class loader) sees and drives the one server that
// is listening, and so that a person can set them with -D flags.
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object CloudStandIn {
    private const val STARTED = "standin.started"
    private val props get() = System.getProperties()
    private fun prop(key: String): String? = System.getProperty("standin.$key")?.takeIf { it.isNotEmpty() }
    private fun set(key: String, value: Any?) {
        if (value == null) System.clearProperty("standin.$key") else System.setProperty("standin.$key", value.toString())
    }

    /** The service's day (null = the real date in the zone the client sends in X-Useless-TZ). */
    var today: LocalDate?
        get() = prop("today")?.let(LocalDate::parse)
        set(value) = set("today", value)

    /** The service's time of day (null = the real time in the client's zone). */
    var now: LocalTime?
        get() = prop("now")?.let(LocalTime::parse)
        set(value) = set("now", value)

    /** When true every request fails at the transport level (the connection is closed unanswered). */
    var down: Boolean
        get() = prop("down").toBoolean()
        set(value) = set("down", value.takeIf { it })

    /** When set every request is answered with this status and {"error":"unavailable"}. */
    var failStatus: Int?
        get() = prop("failStatus")?.toInt()
        set(value) = set("failStatus", value)

    /** The version the update manifest offers (default: the app's own, 23 / 0.7.4-beta). */
    var updateVersionCode: Long
        get() = prop("updateVersionCode")?.toLong() ?: 23L
        set(value) = set("updateVersionCode", value)

    var updateVersionName: String
        get() = prop("updateVersionName") ?: "0.7.4-beta"
        set(value) = set("updateVersionName", value)

    /** The package the update manifest names (default: the one this build installs, app.fenbevo.useless). */
    var updatePackageName: String
        get() = prop("updatePackageName") ?: "app.fenbevo.useless"
        set(value) = set("updatePackageName", value)

    /** Usage events received by POST /v1/events, oldest first. */
    val events: List<JsonObject>
        get() = prop("events")?.lines()?.filter { it.isNotBlank() }?.map { Json.parseToJsonElement(it).jsonObject } ?: emptyList()

    /** The last sign-in code sent to an email address, or null. */
    fun lastCode(email: String): String? = synchronized(props) {
        prop("outbox")?.lines()?.lastOrNull { it.substringBefore(' ').equals(email.trim(), ignoreCase = true) }?.substringAfter(' ')
    }

    /** Forgets all devices, users and their state, received events and sent codes. */
    fun reset() = synchronized(props) {
        set("generation", (prop("generation")?.toLong() ?: 0L) + 1)
        set("events", null)
        set("outbox", null)
    }

    internal fun deliver(email: String, code: String) = synchronized(props) {
        set("outbox", (prop("outbox")?.plus("\n") ?: "") + "$email $code")
        runCatching {
            val file = File("target/standin-outbox.txt")
            file.parentFile?.mkdirs()
            file.appendText("$email $code\n")
        }
    }

    internal fun track(event: String) = synchronized(props) {
        set("events", (prop("events")?.plus("\n") ?: "") + event)
    }

    private var server: HttpsServer? = null
    private var state = State()
    private var generation = 0L

    /** Starts serving on 127.0.0.1:443 once per JVM; later calls (from any class loader) do nothing. */
    @Synchronized
    fun start() {
        if (server != null || System.getProperty(STARTED) != null) return
        val path = System.getProperty("standin.keystore") ?: error("set -Dstandin.keystore to the stand-in's PKCS12 key store")
        val password = (System.getProperty("standin.keystorePassword") ?: error("set -Dstandin.keystorePassword")).toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Inside Robolectric the JDK's own TLS cannot start next to Conscrypt, so use Conscrypt there.
        val tls = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt") else SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val https = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        } catch (e: BindException) {
            return
        }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { serve(it) }
        https.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
        https.start()
        server = https
        System.setProperty(STARTED, "true")
    }

    private fun serve(exchange: HttpExchange) {
        try {
            if (down) {
                exchange.close()
                return
            }
            failStatus?.let {
                send(exchange, Reply.json(obj("error" to "unavailable"), it))
                return
            }
            send(exchange, answer(exchange))
        } catch (e: Throwable) {
            System.err.println("cloud stand-in: ${exchange.requestMethod} ${exchange.requestURI}: $e")
            e.printStackTrace()
            runCatching { send(exchange, Reply.json(obj("error" to "server_error", "message" to e.toString()), 500)) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val headers = exchange.requestHeaders
        val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        return try {
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw Fail(400, "bad_json", "the body is not a JSON object") }
            val uri = exchange.requestURI
            val call = Call(
                method = exchange.requestMethod.uppercase(),
                host = headers.getFirst("Host").orEmpty().substringBefore(':').lowercase(),
                path = uri.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode),
                query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) },
                token = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
                zone = runCatching { ZoneId.of(headers.getFirst("X-Useless-TZ")) }.getOrDefault(ZoneId.of("UTC")),
                body = body,
            )
            synchronized(this) {
                val wanted = System.getProperty("standin.generation")?.toLong() ?: 0L
                if (wanted != generation) { state = State(); generation = wanted }
                route(state, call)
            }
        } catch (f: Fail) {
            Reply.json(obj("error" to f.code, "message" to f.message, "availableOn" to f.availableOn), f.status)
        }
    }

    /** Percent-decoding without turning "+" into a space. */
    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun send(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
