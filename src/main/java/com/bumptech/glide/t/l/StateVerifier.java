package com.bumptech.glide.t.l;

/**
 * Tells whether a pooled object is recycled (back in its pool) or in use. FactoryPools marks it on
 * every acquire and release.
 */
public class StateVerifier {
  private volatile boolean isRecycled;

  public void setRecycled(boolean isRecycled) {
    this.isRecycled = isRecycled;
  }

  /** Throws if the object is in its pool, so that it must not be used. */
  public void throwIfRecycled() {
    if (isRecycled) {
      throw new IllegalStateException("Already released");
    }
  }
}
