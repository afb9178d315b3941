package com.mivorio.dev546104.app965903;

/**
 * A screen's cache session slot: it is only declared and cleared when the cache service disconnects.
 */
public interface CacheListener {
}
