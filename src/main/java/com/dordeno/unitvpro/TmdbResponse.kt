/*
 * Now-playing response body that wraps the list of returned movies.
 */
package com.dordeno.unitvpro

data class TmdbResponse(val results: List<TmdbMovie>)
