/*
 * Stresses two shared components taken from the Components registry: the ASyncManager message
 * queue and a FileCache. The first test queues one message per round and spins until its processor
 * has counted it, so a task lost as the worker goes idle fails that round. The second runs a
 * writer thread and a clearer thread on one cache at once, and fails if either thread is still
 * alive after its bounded join.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.cache.CacheService;
import de.zalreno.android.tommy.core.cache.FileCache;
import de.zalreno.android.tommy.core.cache.FileEntry;
import de.zalreno.android.tommy.core.concurrent.ASyncManager;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background queue that text rendering runs on, and the file caches of pictures and texts. */
@RunWith(RobolectricTestRunner.class)
public class ConcurrencyTest extends HostTest {

    @Test
    public void aTaskQueuedAsTheWorkerGoesIdleStillRuns() throws Exception {
        ASyncManager manager = Components.getComponents().getInstance(ASyncManager.class);
        AtomicInteger done = new AtomicInteger();
        // The processor only counts handled messages, so after round n the count must be exactly
        // n, and a task that is run twice shows up as a mismatch just as a lost one does.
        manager.addProcessor("count", message -> done.incrementAndGet());
        for (int round = 1; round <= 20000; round++) {
            manager.queue(manager.obtainMessage("count"), ASyncManager.Priority.NORMAL);
            // Busy-waits for at most two seconds per round and stops as soon as the count catches
            // up, so a task that never runs fails this round's assert instead of hanging the test.
            for (long end = System.nanoTime() + 2_000_000_000L; done.get() < round && System.nanoTime() < end; ) {
                Thread.onSpinWait();
            }
            assertEquals("task " + round + " waits", round, done.get());
        }
    }

    @Test
    public void clearingAFileCacheWhileCachingEndsBoth() throws Exception {
        FileCache cache = Components.getComponents().getInstance(CacheService.class).obtainFileCache("both", 5);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                FileEntry entry = cache.obtainFileEntry();
                try (OutputStream out = entry.getOutputStream()) {
                    out.write(i);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                // Keys cycle through seven values, key0 to key6, so most entries replace an
                // earlier entry under the same key while the other thread keeps emptying the
                // cache.
                cache.cache("key" + i % 7, entry);
            }
        });
        Thread clearer = new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                cache.clear();
            }
        });
        writer.start();
        clearer.start();
        // Both joins are bounded, so two threads that block each other leave the test after twenty
        // seconds each with the threads still alive, and the assert below reports it.
        writer.join(20000);
        clearer.join(20000);
        assertFalse("deadlocked", writer.isAlive() || clearer.isAlive());
    }
}
