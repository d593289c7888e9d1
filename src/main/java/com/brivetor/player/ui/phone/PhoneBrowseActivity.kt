package com.brivetor.player.ui.phone

import androidx.appcompat.app.AppCompatActivity

class PhoneBrowseActivity : AppCompatActivity()
