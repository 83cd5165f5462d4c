package uwu.serenity.kittyconfig.serialization.internal
