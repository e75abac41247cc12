/*
 * Keeps words, images and downloaded files in three maps keyed by word text, image uid and URL.
 * One fair read-write lock guards all three maps: lookups take the read lock and can run together,
 * while puts, clearCache and updateCachedFiles take the write lock and run alone.
 * LafdictDataManager extends this class and fills the file map through the protected cacheFile.
 */
package com.synotix.lafdict.services;

import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * the in-memory cache manager which caches words, images, and files. all that cache is lost
 * when the process ends.
 */
public class CacheManager {

    private final Map<String, Word> cachedWords;
    private final Map<String, Image> cachedImages;
    private final Map<String, File> cachedFiles;
    /**
     * Shared by all three maps, so clearCache empties them as one step as seen by readers.
     */
    private final ReadWriteLock lock;

    public CacheManager() {
        // TreeMaps with natural String ordering reject a null key, so get or put with null throws
        // NullPointerException.
        cachedWords = new TreeMap<>();
        cachedImages = new TreeMap<>();
        cachedFiles = new TreeMap<>();
        lock = new ReentrantReadWriteLock(true);
    }

    /**
     * get a cached word.
     * @param wordName name of the word to search the cached word.
     * @return return the cached word, return null if no such word in the cache.
     */
    public Word getCachedWord(String wordName) {
        lock.readLock().lock();
        try {
            return cachedWords.get(wordName);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void cacheWord(Word word) {
        lock.writeLock().lock();
        try {
            // Keyed by getText, so a later word with the same text replaces the earlier one.
            cachedWords.put(word.getText(), word);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Image getCachedImage(String imageId) {
        lock.readLock().lock();
        try {
            return cachedImages.get(imageId);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void cacheImage(Image image) {
        lock.writeLock().lock();
        try {
            cachedImages.put(image.getUid(), image);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public File getCachedFile(String url) {
        lock.readLock().lock();
        try {
            return cachedFiles.get(url);
        } finally {
            lock.readLock().unlock();
        }
    }

    protected void cacheFile(String url, File file) {
        lock.writeLock().lock();
        try {
            cachedFiles.put(url, file);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clearCache() {
        lock.writeLock().lock();
        try {
            cachedFiles.clear();
            cachedWords.clear();
            cachedImages.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void updateCachedFiles(Map<String, File> files) {
        lock.writeLock().lock();
        try {
            // Merges both ways and changes the caller's map: in-memory entries first overwrite the
            // caller's values for the same URL, then everything is copied back, so existing
            // entries win. Example: cache {a:f1}, files {a:f2, b:f3} leaves both as {a:f1, b:f3}.
            files.putAll(cachedFiles);
            cachedFiles.putAll(files);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
