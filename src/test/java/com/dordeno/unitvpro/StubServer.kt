package com.dordeno.unitvpro

import java.io.File

/** Starts stubs/server.py once per test JVM (the Xtream, panel, update and TMDB stand-ins). */
object StubServer {
    private var process: Process? = null
    private var base: String? = null

    /** Base URL of the Xtream stand-in, e.g. http://127.0.0.1:PORT; the HTTPS hosts answer on 443. */
    @Synchronized
    fun xtreamBase(): String {
        base?.let { return it }
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").isFile }
        fun launch(vararg extra: String) = ProcessBuilder(listOf("python3", File(root, "stubs/server.py").path, "--http-port", "0") + extra)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        var p = launch()
        // 443 already held by another run's stand-in (same data): serve only the Xtream port here
        var line = p.inputStream.bufferedReader().readLine()
        if (line == null) {
            p = launch("--no-https")
            line = p.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        }
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return line.substringAfter("XTREAM ").trim().also { base = it }
    }
}
