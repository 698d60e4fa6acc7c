package top.drararen.blackbox.app.hosted

/**
 * Marks hosted-window code that relies on framework interfaces of unreleased or preview Android
 * levels; callers opt in explicitly.
 */
@RequiresOptIn(message = "Relies on framework interfaces that may change between Android releases.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class ExperimentalBlackBoxModuleApi
