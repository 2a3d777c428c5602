package app.debug

import java.util.concurrent.ThreadFactory

/**
 * Threads with default settings for the debug provider's pool.
 */
class PlainThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(runnable)
}
