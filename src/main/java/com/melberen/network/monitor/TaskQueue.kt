/*
 * Holds a shared queue of Runnables and a worker that hands each queued task to a single-threaded
 * executor, so tasks run one at a time in queue order.
 */
package com.melberen.network.monitor

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque

object TaskQueue {
    var worker: RecordThread? = null
    val taskQueue = LinkedBlockingDeque<Runnable>()

    class RecordThread : Runnable {

        private val executor = Executors.newSingleThreadExecutor()

        private fun noop() {

        }

        var stopRequested = false
            private set

        override fun run() {
            try {
                while (!stopRequested) {
                    val runnable = taskQueue.take()

                    executor.execute(runnable)
                }

                // drain what is left after stop was requested
                while (true) {
                    val runnable = taskQueue.poll() ?: break

                    executor.execute(runnable)
                }

                // shutdown still lets already submitted tasks finish but refuses new ones.
                executor.shutdown()
            } catch (e: Throwable) {
                // ignore
            }
        }

        fun stop() {
            // After the first call, further stop calls do nothing.
            if (stopRequested) {
                return
            }
            stopRequested = true

            // wakes up a blocked take()
            if (taskQueue.isEmpty()) {
                taskQueue.put(Runnable { noop() })
            }
        }
    }
}
