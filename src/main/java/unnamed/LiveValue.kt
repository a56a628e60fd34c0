package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * The live values of the view models and the repository: one type under the two names their code
 * uses, so that a value made by one can be handed to the other.
 */
typealias LiveValue<T> = MutableLiveData<T>

typealias ResponseHolder<T> = MutableLiveData<T>
