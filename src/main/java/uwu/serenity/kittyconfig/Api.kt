package uwu.serenity.kittyconfig
