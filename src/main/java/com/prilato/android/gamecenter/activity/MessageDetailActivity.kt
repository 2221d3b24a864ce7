package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.prilato.android.gamecenter.R

/**
 * Shows in full a message that a snackbar had to cut short (extra "message").
 */
class MessageDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        findViewById<TextView>(R.id.message)!!.text = intent.getStringExtra("message")
    }
}
