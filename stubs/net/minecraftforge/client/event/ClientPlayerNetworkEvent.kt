// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.client.event

open class ClientPlayerNetworkEvent {
    /** The client leaves the server it was connected to. */
    class LoggingOut : ClientPlayerNetworkEvent()
}
