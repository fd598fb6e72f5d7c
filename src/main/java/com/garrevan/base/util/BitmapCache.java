/*
 * Keeps bitmaps in one process-wide, string-keyed table through soft references, so the garbage
 * collector can reclaim a bitmap under memory pressure while its key stays in the table. Each put
 * first purges entries whose bitmap was already collected. get returns null both for an unknown
 * key and for a collected bitmap, so callers must be ready to reload.
 */
package com.garrevan.base.util;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 *  Bitmap Cache使用  SoftReference  引用到的bitmap对象
 */
public class BitmapCache {

	private static BitmapCache instance=new BitmapCache();
	private Hashtable<String, BitmapReference> cache;
	/**
	 * Collected BitmapReference objects are queued here, which is how removeCollected finds their
	 * keys.
	 */
	private ReferenceQueue<Bitmap> referenceQueue;
	
	private BitmapCache() {
		cache = new Hashtable<String, BitmapReference>();
		referenceQueue = new ReferenceQueue<Bitmap>();
	}
	
	public static BitmapCache getInstance() {
		return instance;
	}
	
	public void put(Bitmap bitmap, String key) {
		removeCollected();
		BitmapReference reference = new BitmapReference(bitmap, referenceQueue, key);
		cache.put(key, reference);
	}
	
	public Bitmap get(String key) {
		Bitmap bitmap = null;
		if (cache.containsKey(key)) {
			BitmapReference reference = cache.get(key);
			bitmap = reference.get();
		}
		return bitmap;
	}
	
	@SuppressWarnings("unchecked")
	private void removeCollected() {
		BitmapReference reference;
		while ((reference = (BitmapReference) referenceQueue.poll()) != null) {
			// Removes the entry only when the table still holds this exact reference; a later put
			// under the same key has replaced it, and that newer entry must survive.
			if (cache.get(reference.key) == reference) {
				cache.remove(reference.key);
			}
		}
	}
	
	public void remove(String key){
		if (cache.containsKey(key)){
			cache.remove(key);
		}
	}
	
	public void clear() {
		removeCollected();
		cache.clear();
		System.gc();
		System.runFinalization();
	}
	
	private class BitmapReference extends SoftReference<Bitmap> {
		private String key;
		
		public BitmapReference(Bitmap bitmap, ReferenceQueue<Bitmap> referenceQueue, String key) {
			super(bitmap, referenceQueue);
			this.key = key;
		}
	}
	
}
