/*
 * Keeps a process-wide registry of in-flight requests keyed by a string tag, so they can be
 * cancelled one by one or by key prefix. Retrofit calls are held through weak references. RxJava
 * disposables are stored together with the response callback that is notified on cancellation.
 * track cancels any existing entry for the same key before replacing it. cancel removes the
 * matched entries, disposes or cancels them, and can optionally fire onError and then onComplete.
 */
package com.melberen.network.helper

import com.melberen.network.NetProvider
import com.melberen.network.common.NetResponse
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import retrofit2.Call

internal object RequestRegistry {
    /**
     * Weak references let a call be garbage-collected even if it is never cancelled; a cleared
     * reference just yields null during cancel.
     */
    val pendingCalls = ConcurrentHashMap<String, WeakReference<Call<*>>>()
    val pendingDisposables = ConcurrentHashMap<String, Pair<Disposable, NetResponse<*>?>>()

    /**
     * An empty key is ignored, so such requests are never tracked and cannot be cancelled.
     */
    fun track(key: String, call: Call<*>?, disposable: Disposable?, response: NetResponse<*>?) {
        if (key.isEmpty()) {
            return
        }

        if (disposable != null) {
            if (pendingDisposables.containsKey(key)) {
                // Cancelling with invokeError true sends the old listener a cancel error before
                // the new entry overwrites it.
                cancel(key, true, true, true)
            }

            pendingDisposables.put(key, Pair(disposable, response))
        }

        if (call != null) {
            if (pendingCalls.containsKey(key)) {
                // Only the existing call is cancelled here, so the disposable just stored under
                // the same key is left untouched.
                cancel(key, true, true, false)
            }

            pendingCalls.put(key, WeakReference(call))
        }
    }

    /**
     * Cancels tracked requests. With [exactKey] only that key matches, otherwise every key starting
     * with it.
     * [disposablesOrCalls]: true only disposables, false only calls, null both.
     */
    fun cancel(key: String, invokeError: Boolean, exactKey: Boolean, disposablesOrCalls: Boolean?) {
        if (key.isEmpty()) {
            return
        }

        if (disposablesOrCalls == null || disposablesOrCalls) {
            if (exactKey) {
                val pair = pendingDisposables.remove(key)
                if (pair != null) {
                    val disposable = pair.first
                    try {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    } catch (e: Throwable) {
                        // ignore
                    }
                    // With invokeError false the entry is disposed silently. Each listener
                    // callback is caught separately, so a throwing onError still lets onComplete
                    // run.
                    val listener = if (invokeError) pair.second else null
                    try {
                        listener?.onError(key, NetProvider.NET_ERROR_CANCEL, "请求取消")
                    } catch (e: Throwable) {
                        // ignore
                    }
                    try {
                        listener?.onComplete(key)
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            } else {
                val iterator = pendingDisposables.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    // Prefix matching: cancelling key "user" also matches "user/list" and "users".
                    if (entry.key.startsWith(key)) {
                        val tag = entry.key
                        val entryPair = entry.value
                        if (entryPair != null) {
                            val disposable = entryPair.first
                            try {
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            } catch (e: Throwable) {
                                // ignore
                            }
                            val listener = if (invokeError) entryPair.second else null
                            try {
                                listener?.onError(tag, NetProvider.NET_ERROR_CANCEL, "请求取消")
                            } catch (e: Throwable) {
                                // ignore
                            }
                            try {
                                listener?.onComplete(tag)
                            } catch (e: Throwable) {
                                // ignore
                            }
                        }
                        // ConcurrentHashMap iterators support remove while other threads may add
                        // entries.
                        iterator.remove()
                    }
                }
            }
        }

        if (disposablesOrCalls == null || !disposablesOrCalls) {
            if (exactKey) {
                // A missing key returns from the whole method; the call branch comes last, so
                // nothing is skipped.
                val reference = pendingCalls.remove(key) ?: return
                val call = reference.get()
                // For calls, invokeError decides whether the call is actually cancelled; with
                // false the entry is only dropped from the registry.
                if (invokeError) {
                    call?.cancel()
                }
            } else {
                val iterator = pendingCalls.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.key.startsWith(key)) {
                        val call = entry.value.get()
                        if (invokeError) {
                            call?.cancel()
                        }
                        iterator.remove()
                    }
                }
            }
        }
    }
}
