package uwu.serenity.kittyconfig.observable

/**
 * With alwaysFire left true, update calls onChanged even for an equal value.
 */
fun <T> observable(initial: T, alwaysFire: Boolean = true, onChanged: (T) -> Unit): Observable<T> = Observable(initial, alwaysFire, onChanged)
