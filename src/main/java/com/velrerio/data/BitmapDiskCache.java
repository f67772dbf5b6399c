package com.velrerio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.utils.LongSparseArray;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/**
 * A disk cache for bitmaps.
 * A memory cache is maintained that contains very recently used images as 
 * a performance improvement.
 */
public class BitmapDiskCache extends DiskCache {
   
    /**
     * Holds the same keys as mMemData. mMemData is the lock for both maps and for mBytesUsed.
     */
    private LongSparseArray<Long> mMemTimeStamp = new LongSparseArray<Long>(); 
    private LongSparseArray<Bitmap> mMemData = new LongSparseArray<Bitmap>();
    /**
     * An estimate at 2 bytes per pixel, reset to 0 whenever the memory cache is flushed.
     */
    private int mBytesUsed;
    private int mHeapToUseInBytes;
    

    /**
     * Cache Controller for images. This may be used for storing and retrieving
     * the images.
     * @param heapToUseInBytes specifies the heap to use. Passing a value of 3MB
     * instructs this class to use 3MB of heap at max for its memory cache.
     */
    public BitmapDiskCache(String cacheDirectoryName, int heapToUseInBytes) {
        super(cacheDirectoryName);
        mHeapToUseInBytes = heapToUseInBytes;
    }

    /**
     * Retrieves a bitmap from cache. We maintain a memory cache for images that
     * are recently used. If the images are not in the recently used cache then
     * they are retrieved from disk.
     */
    public Bitmap getBitmap(long key, long lastModifyTime, boolean forceFromMem) {
        // A memory hit counts only when the cached timestamp is at least lastModifyTime; older
        // entries fall through to disk.
        Bitmap data = null;
        synchronized (mMemData) {
            Long time = mMemTimeStamp.get(key);
            if (time != null) {
                if (time >= lastModifyTime) {
                    data = mMemData.get(key);
                    if (data != null) {
                        return data;
                    }
                }
            }
        }
        // With forceFromMem, a memory miss returns null without touching the disk.
        if (forceFromMem) {
            return null;
        }
        // Disk access required.
        byte[] dataRaw = super.get(key, lastModifyTime);
        if (dataRaw != null) {
            try {
                // Decoding errors are swallowed, and the method returns null.
                data = BitmapFactory.decodeByteArray(dataRaw, 0, dataRaw.length, AsyncImageDecoder.sOptions);
            } catch (Exception e) {
            }
        }
        // Add these to the memory cache.
        if (data != null) {
            insertToMemCache(key, data);
        }
        return data;
    }

    /**
     * Inserts an object into the memory cache. The memory cache is cleared
     * when its estimated size exceeds the heap limit.
     */
    private void insertToMemCache(long hash, Bitmap object) {
        synchronized (mMemData) {
            // Example: 640x480 adds 640 * 480 * 2 = 614,400 bytes.
            mBytesUsed += (object.getHeight() * object.getWidth() * 2);
            // The whole cache is emptied rather than trimmed, and the new bitmap is still added
            // afterwards, counted on its own.
            if (mBytesUsed > mHeapToUseInBytes) {
                // Flush out the memcache.
                onLowMemoryInternal();
                mBytesUsed = object.getHeight() * object.getWidth() * 2;
            }
            // Add to the memCache.
            mMemData.put(hash, object);
            // The timestamp is read from the disk cache, so the entry must be on disk first;
            // putBitmap() writes to disk before inserting here.
            mMemTimeStamp.put(hash, super.getTimestamp(hash));
        }
    }

    /**
     * Reclaims back some memory. This will be called when the system is low on
     * memory. The memorycache is reclaimed in this method.
     */
    public void onLowMemory() {
        synchronized (mMemData) {
            onLowMemoryInternal();
        }
    }

    /**
     * The caller must hold the mMemData lock.
     */
    private void onLowMemoryInternal() {
        mMemData.clear();
        mMemTimeStamp.clear();
        mBytesUsed = 0;
        System.gc();
    }

    /**
     * Writes an image as JPEG to the disk cache and adds it to the memory cache.
     */
    public void putBitmap(long hash, Bitmap img, long lastModified) {
        // Write the data to disk.
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A 16 KB + 100 byte buffer in front of the in-memory stream.
            BufferedOutputStream buffOS = new BufferedOutputStream(bos, 16 * 1024 + 100);

            // JPEG at quality 80; JPEG keeps no alpha channel.
            img.compress(Bitmap.CompressFormat.JPEG, 80, buffOS);
            buffOS.flush();
            data = bos.toByteArray();

            buffOS.close();
            bos.close();
        } catch (Exception e) {
        }

        // If compression threw or produced no bytes, nothing is cached on disk or in memory.
        if (data != null && data.length != 0) {
            super.put(hash, data, lastModified);
            insertToMemCache(hash, img);
            flush();
        }
    }
    
    @Override
    public void delete(long hash) {
      // Memory entries are removed first so getBitmap() cannot serve a bitmap whose disk entry is
      // being deleted.
      synchronized (mMemData)
      {
          mMemData.delete(hash);
          mMemTimeStamp.delete(hash);
      }
      super.delete(hash);
    }
    
    @Override
    public void deleteAll()
    {
      synchronized (mMemData)
      {
          mMemData.clear();
          mMemTimeStamp.clear();
      }
      super.deleteAll();
    }
}
