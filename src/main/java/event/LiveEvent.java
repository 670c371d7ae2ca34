package event;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData that carries billing events (purchase updates) to their observers.
 */
public class LiveEvent<T> extends MutableLiveData<T> {
}
