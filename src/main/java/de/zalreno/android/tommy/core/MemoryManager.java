/*
 * Shares heap memory between callers through a fair counting semaphore whose permits are
 * kilobytes. The constructor sizes the pool from the runtime's maximum heap minus a reserve. Each
 * acquire call turns a fraction of that pool into permits and returns a MemoryLock holding them,
 * or throws MemoryException on timeout. Each lock must be handed back through release, either
 * directly or via MemoryLock.release, and a second release is only logged.
 */
package de.zalreno.android.tommy.core;

import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

@ApiVersion(1)
@Component
@Singleton
public class MemoryManager {

	private static final String TAG = "MemoryManager";
	
	MemoryManager() {
		long maxMem = Runtime.getRuntime().maxMemory(); // bytes
		// Manageable memory in kilobytes, keeping 30 MB in reserve
		mMaxMem = Math.round((maxMem - (30l * 1024 * 1024)) / 1024f);
		// Fairness makes waiters proceed in arrival order, so a large pending request holds back
		// smaller ones queued after it.
		mMemSync = new Semaphore(mMaxMem, true);
		
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Memory manager initialized: max=" + maxMem + " bytes; manageable=" + (mMaxMem * 1024) + " bytes");
		}
	}

	private final int mMaxMem;
	private final Semaphore mMemSync;
	
	public long getTotalMaxMemory() {
		return mMaxMem * 1024L;
	}
	
	/**
	 * Same as acquire, but waits at most one second instead of sixty.
	 */
	public MemoryLock acquireGlobal(float factor) throws InterruptedException {
		return acquire(factor, 1l);
	}
	
	public MemoryLock acquire(float factor) throws InterruptedException {
		return acquire(factor, 60l);
	}
	
	private MemoryLock acquire(float factor, final long timeoutSeconds) throws InterruptedException {
		if (factor <= 0 || factor > 1)
			throw new IllegalArgumentException("The size factor is invalid.");

		// Example: a 256 MB heap gives 231424 KB of permits; a factor of 0.5 rounds to 115712
		// permits, which getSize reports as 118489088 bytes.
		int size = Math.round(mMaxMem * factor);
		MemoryLock lock = new MemoryLock(size);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Try to acquire memory lock: " + lock);
		
		if (!mMemSync.tryAcquire(size, timeoutSeconds, TimeUnit.SECONDS)) {
			throw new MemoryException("Unable to acquire " + lock.getSize() + " bytes in " + timeoutSeconds + " seconds.");
		}
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Memory locked: " + lock);
		
		return lock;
	}
	
	public void release(MemoryLock lock) {
		if (null == lock)
			throw new IllegalArgumentException("The lock is null.");
		
		// Checking and marking under the lock's monitor means only one of two concurrent releases
		// returns the permits.
		synchronized(lock) {
			if (lock.isReleased()) {
				Log.w(TAG, "Lock " + lock.toString() + " is already released.");
				return; // The lock is already released!
			}
			
			lock.markReleased();
		}
		
		mMemSync.release(lock.getInternalSize());
		
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Memory lock released: " + lock);
	}
	
	public final class MemoryLock {
		
		private final int mSize;
		private boolean mReleased;
		
		MemoryLock(final int size) {
			mSize = size;
			mReleased = false;
		}
		
		public long getSize() {
			return mSize * 1024L;
		}
		
		int getInternalSize() {
			return mSize;
		}
		
		public void release() {
			MemoryManager.this.release(this);
		}
		
		public boolean isReleased() {
			return mReleased;
		}
		
		void markReleased() {
			mReleased = true;
		}
		
		@Override
		public String toString() {
			return (MemoryLock.class.getSimpleName() + '@' + Integer.toHexString(hashCode()) + " (size: " + getSize() + " bytes)");
		}
	}
}
