package com.galteza

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** The Hilt application; its component holds the app's singletons. */
@HiltAndroidApp(Application::class)
class GaltezaApp : Hilt_GaltezaApp()
