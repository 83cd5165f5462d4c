package uwu.serenity.kittyconfig.minecraft

import java.util.concurrent.ConcurrentHashMap

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.id

internal object KittyConfigRegistry {
    private val map = ConcurrentHashMap<String, KittyConfig>()

    operator fun get(id: String) = map[id]

    /**
     * Registering the same instance again is a no-op; a second instance with that id fails the
     * check. Synchronized with configsToSync, so a rebuild never overwrites the reset.
     */
    @Synchronized
    fun tryRegister(config: KittyConfig) {
        val old = map[config.id]

        if (old != null) {
            check(old === config) { "Multiple configs with id ${config.id} present" }

            return
        }

        map[config.id] = config
        // Forces the next configsToSync read to rebuild from the new set.
        cachedConfigsToSync = null
    }

    @Volatile
    private var cachedConfigsToSync: Map<KittyConfig, SyncToClient>? = null

    /**
     * An explicit SyncToClient wins over LevelConfig's syncOptions; configs with neither are left
     * out.
     */
    val configsToSync get() = synchronized(this) {
        cachedConfigsToSync ?: map.values
            .mapNotNull { config ->
                val c = config::class.java
                (c.getAnnotation(SyncToClient::class.java) ?: c.getAnnotation(LevelConfig::class.java)?.syncOptions)
                    ?.let { config to it }
            }
            .toMap()
            .also { cachedConfigsToSync = it }
    }

    val all: Iterable<KittyConfig> get() = map.values
}
