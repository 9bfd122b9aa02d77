package observer

object ObserverNotifier {
    /** Hands event to each observer; a copy is walked so an observer may unregister meanwhile. */
    fun <T> notifyObservers(observers: Set<T>, event: (T) -> Unit) {
        observers.toList().forEach(event)
    }
}
