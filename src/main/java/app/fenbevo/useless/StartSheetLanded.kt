package app.fenbevo.useless

/** Lands the stamp motion. */
suspend fun startSheetLanded(motion: StampMotion) =
    motion.landed()
