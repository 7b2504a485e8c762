package com.soltenia.artflow;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the roots it read in a static map for the whole run, while each test gets
 * new storage folders: tests that hand out FileProvider Uris forget them first.
 */
public final class FileProviderRoots {

    private FileProviderRoots() {}

    public static void forget() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
