package com.nordarel.tt

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Test helper: launches the HTTPS stand-in server (stubs/StandIn.java, which stands in for OpenAI
 * chat completions, Vertex AI, Bedrock Converse and the search API at search.example) as a
 * separate `java stubs/StandIn.java` process, never inside the calling JVM. Clients reach it
 * through -Djdk.net.hosts.file=stubs/hosts and trust it through stubs/truststore.p12
 * (password "standin"). The keys below must match the constants at the top of StandIn.java.
 */
object StandInServer {
    const val OPENAI_KEY = "sk-standin-openai"
    const val CUSTOM_KEY = "sk-standin-custom"
    const val VERTEX_KEY = "standin-vertex-key"
    const val BEDROCK_KEY = "standin-bedrock-key"
    const val SEARCH_KEY = "standin-search-key"
    const val CUSTOM_ENDPOINT = "https://custom.example/v1/chat/completions"
    const val BEDROCK_REGION = "us-west-2"
    const val HOST = "127.0.0.1"
    const val PORT = 443

    private var started = false
    private var failure: Throwable? = null

    /**
     * Starts the server unless 127.0.0.1:443 already accepts connections, and waits up to 30 s for
     * it; only the first call launches, later calls return at once (or rethrow the first failure).
     * The process runs from the current directory, logs to target/standin.log (appended) and is
     * destroyed by a shutdown hook.
     */
    @Synchronized
    fun start() {
        failure?.let { throw IllegalStateException("StandIn failed to start earlier", it) }
        if (started) return
        try {
            if (!accepts()) launch()
            started = true
        } catch (error: Throwable) {
            failure = error
            throw error
        }
    }

    private fun launch() {
        val java = ProcessHandle.current().info().command().orElse("java")
        val log = File("target/standin.log").absoluteFile.also { it.parentFile.mkdirs() }
        val process = ProcessBuilder(java, "stubs/StandIn.java")
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (!accepts()) {
            check(process.isAlive) { "StandIn exited with code ${process.exitValue()}; see $log" }
            if (System.currentTimeMillis() > deadline) {
                process.destroy()
                error("StandIn did not accept connections on $HOST:$PORT within 30 s; see $log")
            }
            Thread.sleep(200)
        }
    }

    private fun accepts(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(HOST, PORT), 500) }
        true
    } catch (e: IOException) {
        false
    }
}
