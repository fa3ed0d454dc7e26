/*
 * Turns a game JSON object into titled sections of display lines for a details screen. sections
 * walks a fixed, ordered set of keys, takes each key's array from "details" and passes every
 * object in it to lines, which formats it by key using text and team. When a section produces no
 * lines, a single status message chosen from "details_availability" takes its place. As a result,
 * every title always appears with at least one row.
 */
package com.dordeno.unitvpro

import org.json.JSONArray
import org.json.JSONObject

object FootballDetails {
    /**
     * linkedMapOf keeps insertion order, so sections come out in exactly this order; each key must
     * also match a branch in lines, or its section only ever shows the status message.
     */
    private val titles = linkedMapOf(
        "events" to "Lances",
        "lineups" to "Escalações",
        "formations" to "Formações",
        "coaches" to "Técnicos",
        "statistics" to "Estatísticas",
        "players" to "Jogadores"
    )

    fun sections(game: JSONObject): List<Pair<String, List<String>>> {
        val details = game.optJSONObject("details")
        val availability = game.optJSONObject("details_availability")
        return titles.map { (key, title) ->
            val items = objects(details?.optJSONArray(key))
            // ifEmpty covers both a missing array and items that all format to nothing, such as a
            // lineup whose players array is empty.
            val rows = items.flatMap { lines(game, key, it) }.ifEmpty {
                listOf(
                    when (availability?.optString(key)) {
                        "not_yet_available" -> "Ainda não disponível."
                        "error_temporary" -> "Temporariamente indisponível."
                        else -> "Não informado."
                    }
                )
            }
            title to rows
        }
    }

    /**
     * Each branch returns zero or more rows for one item; for an event with minute 45 and extra 2,
     * the row starts with "45'+2", and null parts are dropped before joining.
     */
    private fun lines(game: JSONObject, key: String, item: JSONObject): List<String> = when (key) {
        "events" -> listOf(
            listOfNotNull(
                text(item, "minute")?.let { "$it'${text(item, "extra")?.let { extra -> "+$extra" }.orEmpty()}" },
                team(game, item), text(item, "detail") ?: text(item, "type"),
                text(item.optJSONObject("player"), "name"),
                text(item.optJSONObject("assist"), "name")?.let { "Assistência: $it" }
            ).joinToString(" • ")
        )

        "players" -> run {
            val value = listOf(team(game, item), text(item, "name") ?: "Jogador")
            val stats = objects(item.optJSONArray("statistics"))
            // A player without statistics still gets one row; otherwise there is one row per
            // statistic, each repeating the team and player name.
            if (stats.isEmpty()) listOf(value.joinToString(" • "))
            else stats.map {
                (value + "${text(it, "name") ?: "—"}: ${text(it, "value") ?: "—"}")
                    .joinToString(" • ")
            }
        }

        "statistics" -> listOf("${team(game, item)} • ${text(item, "name") ?: "—"}: ${text(item, "value") ?: "—"}")
        "lineups" -> objects(item.optJSONArray("players")).map {
            listOfNotNull(
                team(game, item), text(it, "number"), text(it, "name"), text(it, "position"),
                when (text(it, "role")) { "startXI" -> "Titular"; "substitutes" -> "Reserva"; else -> null }
            ).joinToString(" • ")
        }
        "formations" -> listOf("${team(game, item)} • ${text(item, "formation") ?: "—"}")
        "coaches" -> listOf("${team(game, item)} • ${text(item, "name") ?: "—"}")
        else -> emptyList()
    }

    private fun text(obj: JSONObject?, name: String): String? = FootballData.text(obj, name)
    private fun team(game: JSONObject, item: JSONObject): String {
        val teams = listOfNotNull(game.optJSONObject("home_team"), game.optJSONObject("away_team"))
        val selected = teams.firstOrNull {
            // The defaults differ (-1 for the team, -2 for the item), so a team and an item that
            // both lack an id never match each other.
            !item.isNull("team_id") && it.optLong("id", -1) == item.optLong("team_id", -2)
        }
        return text(selected, "name") ?: "Time não informado"
    }
    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
}
