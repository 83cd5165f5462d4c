// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.fml.loading

import java.nio.file.Path
import net.minecraftforge.api.distmarker.Dist

/** Set by the host before the mod is constructed. */
object FMLEnvironment {
    @JvmField
    var dist = Dist.DEDICATED_SERVER
}

enum class FMLPaths {
    /** The game folder's "config". */
    CONFIGDIR;

    fun get(): Path = gameDir.resolve("config")

    companion object {
        /** Set by the host; the working directory until then. */
        @JvmStatic
        var gameDir: Path = Path.of("").toAbsolutePath()
    }
}
