// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.fml.common

import net.minecraftforge.api.distmarker.Dist

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Mod(val value: String) {
    /** A class (or file) whose static @SubscribeEvent methods join the event bus on the given sides. */
    @Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class EventBusSubscriber(val value: Array<Dist>, val modid: String)
}
