package obvetra.application.evvolin.ui;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

/**
 * A small bitmap pool of its own for one Glide transformation (circle crop, rounded corners),
 * so the transformations need no Glide instance to get a pool.
 */
public class CustomBitmapPool extends LruBitmapPool {
    private static final int MAX_SIZE_BYTES = 2 * 1024 * 1024;

    public CustomBitmapPool() {
        super(MAX_SIZE_BYTES);
    }
}
