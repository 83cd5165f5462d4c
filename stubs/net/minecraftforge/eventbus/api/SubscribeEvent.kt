// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.eventbus.api

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SubscribeEvent
