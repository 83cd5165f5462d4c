// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.common

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.minecraftforge.eventbus.api.SubscribeEvent

object MinecraftForge {
    @JvmField
    val EVENT_BUS = EventBus()
}

/** Posts an event to every registered @SubscribeEvent method whose parameter type matches it. */
class EventBus {
    private val listeners = mutableListOf<Pair<Any?, Method>>()

    /** An object registers its instance methods; a class, its static ones. */
    fun register(target: Any) {
        val (instance, klass) = if (target is Class<*>) null to target else target to target.javaClass
        klass.methods
            .filter { it.isAnnotationPresent(SubscribeEvent::class.java) && it.parameterCount == 1 }
            .filter { Modifier.isStatic(it.modifiers) == (instance == null) }
            .forEach { listeners += instance to it }
    }

    fun post(event: Any) {
        listeners.filter { (_, method) -> method.parameterTypes[0].isInstance(event) }
            .forEach { (instance, method) -> method.invoke(instance, event) }
    }
}
