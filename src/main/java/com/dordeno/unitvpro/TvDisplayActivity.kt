package com.dordeno.unitvpro

import androidx.appcompat.app.AppCompatActivity

/** Base of the screens laid out for the TV (movie/series catalogue, details, search, player). */
open class TvDisplayActivity : AppCompatActivity()
