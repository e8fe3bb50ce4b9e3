/*
 * Shared Runnable that empties Glide's on-disk image cache for the app context; PhotoViewActivity
 * runs it on an IO thread.
 */
package kr.pelvara.common.photo;

import kr.pelvara.common.common.ContextHolder;

final class ClearCacheTask implements Runnable {
    public static final ClearCacheTask instance;

    ClearCacheTask() {
        super();
    }

    @Override
    public final void run() {
        com.bumptech.glide.Glide.get(ContextHolder.getContext()).clearDiskCache();
    }

    static {
        instance = new ClearCacheTask();
    }
}
