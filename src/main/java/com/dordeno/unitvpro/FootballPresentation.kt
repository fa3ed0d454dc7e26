/*
 * Turns football game JSON into Portuguese display text and picks the screen state. match maps the
 * status to a Match with a label, a central value, a secondary line and a Tone. The other helpers
 * use fixed placeholder text wherever FootballData.text returns null.
 */
package com.dordeno.unitvpro

import org.json.JSONObject

object FootballPresentation {
    /**
     * Insertion order is kept, so the null "all statuses" entry comes first.
     */
    val filters = linkedMapOf<String?, String>(
        null to "Todos os status",
        "scheduled" to "Agendados",
        "live" to "Ao vivo",
        "halftime" to "Intervalo",
        "finished" to "Encerrados",
        "postponed" to "Adiados",
        "cancelled" to "Cancelados",
        "suspended" to "Suspensos",
    )

    fun match(game: JSONObject): Match {
        val local = FootballData.text(game, "local_time") ?: "A definir"
        val score = FootballData.score(game) ?: "— × —"
        // Minute 45 with extra 3 gives "45′ +3"; a missing minute uses the fallback even when
        // extra exists.
        val minute = FootballData.text(game, "minute")?.let {
            val extra = FootballData.text(game, "extra")
            val added = if (extra == null) "" else " +$extra"
            "$it′$added"
        } ?: "Placar atualizado pela central"
        // optString gives empty text for a missing status, which falls to else, showing the score
        // if present, otherwise the local time.
        return when (game.optString("status")) {
            "scheduled" -> Match("AGENDADO", local, "Horário de Brasília", Tone.NEUTRAL)
            "postponed" -> Match("ADIADO", "—", "Nova data a confirmar", Tone.WARNING)
            "live" -> Match("AO VIVO", score, minute, Tone.LIVE)
            "halftime" -> Match("INTERVALO", score, "Pausa entre tempos", Tone.BREAK)
            "finished" -> Match("FIM DE JOGO", score, "Encerrado", Tone.FINISHED)
            "cancelled" -> Match("CANCELADO", "—", "Partida cancelada", Tone.WARNING)
            "suspended" -> Match("SUSPENSO", score, "Partida suspensa", Tone.WARNING)
            else -> Match("A CONFIRMAR", FootballData.score(game) ?: local, "Status não informado", Tone.NEUTRAL)
        }
    }

    /**
     * Games win over an error, and an error wins over empty; empty needs loading done and a body
     * present.
     */
    fun screen(hasBody: Boolean, hasGames: Boolean, loading: Boolean, error: String?) =
        when {
            hasGames -> Screen.CONTENT
            error != null -> Screen.ERROR
            !loading && hasBody -> Screen.EMPTY
            else -> Screen.LOADING
        }

    fun teamName(team: JSONObject?) = FootballData.text(team, "name") ?: "Time a confirmar"

    fun competition(game: JSONObject) =
        FootballData.text(game.optJSONObject("competition"), "name") ?: "Campeonato não informado"

    /**
     * "Regular Season - 12" becomes "Rodada 12", ignoring case; other rounds pass unchanged.
     */
    fun round(game: JSONObject) =
        FootballData.text(game, "round")?.replace(Regex("^Regular Season\\s*-\\s*(\\d+)$", RegexOption.IGNORE_CASE), "Rodada $1")

    fun channels(game: JSONObject): List<String> {
        val chans = game.optJSONArray("broadcast_channels") ?: return emptyList()
        return buildList {
            // Entries with no name are skipped, so the list can be shorter than the array.
            for (i in 0 until chans.length()) FootballData.text(chans.optJSONObject(i), "name")?.let { add(it) }
        }
    }

    data class Match(val label: String, val center: String, val secondary: String, val tone: Tone)

    enum class Screen { LOADING, CONTENT, EMPTY, ERROR }

    enum class Tone { NEUTRAL, LIVE, BREAK, FINISHED, WARNING }
}
