package app.aldebex.senior

import android.app.Application
import androidx.work.Configuration
import app.aldebex.senior.core.Channels
import app.aldebex.senior.sync.SystemStartedWork

class AldebexApp : Application(), Configuration.Provider {
  lateinit var container: AppContainer
    private set

  override val workManagerConfiguration: Configuration
    get() = SystemStartedWork.configuration()

  override fun onCreate() {
    super.onCreate()
    container = AppContainer(this, overrides)
    // Installed right after the container exists, so crashes later in startup are recorded in the
    // mirror.
    CrashGuard.install(container.mirror)
    Channels.create(this)
    container.start()
  }

  companion object {
    /** Tests set this before the app is created to give its container [AppContainer.Overrides] (e.g. a clock). */
    @JvmStatic var overrides = AppContainer.Overrides()
  }
}
