/*
 * Launch step that, on creation, immediately starts LoginActivity and finishes itself, so going
 * back from login does not return here.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
