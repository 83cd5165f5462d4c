/*
 * Lets a builder scope add annotations with unary plus, as in `+annotation`.
 */
package uwu.serenity.kittyconfig.serialization

abstract class MemberAnnotationBuilder {

    protected abstract fun addAnnotation(annotation: Annotation)

    operator fun Annotation.unaryPlus() {
        this@MemberAnnotationBuilder.addAnnotation(this)
    }
}
