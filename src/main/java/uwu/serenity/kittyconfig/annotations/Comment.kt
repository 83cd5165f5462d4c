package uwu.serenity.kittyconfig.annotations

/**
 * The comment written above a config element, one line per argument.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Comment(vararg val lines: String)
