package app.aldebex.senior.settings

/** Seed the demo data. */
internal suspend fun seedDemoData(c: app.aldebex.senior.AppContainer) {
  // All seeding goes through DemoData.seed, which gets the whole container.
  DemoData.seed(c)
}
