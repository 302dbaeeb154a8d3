/*
 * Variant of the cache service registered for API version 12 that differs only in the memory cache
 * it creates, swapping in the LruCache-backed MemoryCacheApi12; file caches and cleaning come
 * unchanged from CacheServiceApi1.
 */
package de.zalreno.android.tommy.core.cache;

import android.app.Application;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@ApiVersion(12)
@Component(CacheService.class)
@Singleton
public class CacheServiceApi12 extends CacheServiceApi1 implements CacheService
{
    @Inject
    CacheServiceApi12(Application aApp, MemoryManager aMemManager)
    {
        super(aApp, aMemManager);
    }

    @Override
    protected MemoryCache createMemoryCache(MemoryManager.MemoryLock aLock)
    {
        return new MemoryCacheApi12(aLock, this);
    }
}
