package uwu.serenity.kittyconfig.minecraft

import uwu.serenity.kittyconfig.util.InternalKittyConfigApi

@InternalKittyConfigApi
const val MODID = "kittyconfig"
