/*
 * Names reusable two-argument Boolean functions as static fields, so Java and Kotlin callers share
 * the same instances.
 */
package uwu.serenity.kittyconfig.util

internal fun interface BooleanOp {
  operator fun invoke(b1: Boolean, b2: Boolean): Boolean

  companion object {
    @JvmField
    val AND = BooleanOp { b1, b2 -> b1 && b2 }
    @JvmField
    val OR = BooleanOp { b1, b2 -> b1 || b2 }
    @JvmField
    val NAND = BooleanOp { b1, b2 -> !b1 || !b2 }
    @JvmField
    val NOR = BooleanOp { b1, b2 -> !b1 && !b2 }
    @JvmField
    val FIRST = BooleanOp { b1, _b2 -> b1 }
    @JvmField
    val SECOND = BooleanOp { _b1, b2 -> b2 }
    @JvmField
    val EQUAL = BooleanOp { b1, b2 -> b1 == b2 }
    @JvmField
    val NOT_EQUAL = BooleanOp { b1, b2 -> b1 != b2 }
    @JvmField
    val XOR = BooleanOp { b1, b2 -> b1 xor b2 }
  }
}
