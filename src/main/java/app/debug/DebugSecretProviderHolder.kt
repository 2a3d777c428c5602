package app.debug

/**
 * Holds no stored debug secret, so the debug provider makes its own.
 */
class DebugSecretProviderHolder
