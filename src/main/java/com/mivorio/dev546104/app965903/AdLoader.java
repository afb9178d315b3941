package com.mivorio.dev546104.app965903;

/** Marks a bound helper (such as the cache service) that a screen holds while connected. */
public interface AdLoader {
}
