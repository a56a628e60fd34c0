package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * The app's view models: each lives as long as its screen and reaches the app through the
 * Application.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application)
