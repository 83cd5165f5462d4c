/*
 * Default JSON5 format, with comments and pretty printing enabled.
 */
package uwu.serenity.kittyconfig.json5

object Json5Format : AbstractJson5Format()
