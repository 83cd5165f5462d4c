// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.core

interface Registry<T>
