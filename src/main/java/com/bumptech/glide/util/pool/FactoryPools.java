package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for constructing {@link Pools.Pool} implementations that create new
 * instances on demand.
 */
public final class FactoryPools {
  /**
   * A single shared no-op instance serves every element type, because reset never touches its
   * argument.
   */
  private static final Resetter<Object> EMPTY_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(Object object) {
          // do nothing
        }
      };

  private static <T extends Poolable> Pools.Pool<T> create(
          Pools.Pool<T> pool, Factory<T> factory) {
    return createPool(pool, factory, FactoryPools.<T>emptyResetter());
  }

  private static <T> Pools.Pool<T> createPool(
          Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  /**
   * The unchecked cast holds because EMPTY_RESETTER ignores the object it is given.
   */
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    return (Resetter<T>) EMPTY_RESETTER;
  }

  /**
   * Returns a new pool of the given size that will use the given factory to generate new
   * instances when the pool is empty.
   *
   * @param size    The size of the pool.
   * @param factory The factory to use to create new instances.
   * @param <T>     The type of object the pool will contain.
   */
  public static <T extends Poolable> Pools.Pool<T> threadSafe(
          int size, Factory<T> factory) {
    // Each call builds its own backing SynchronizedPool of the given size, so pools made by separate calls
    // never share instances.
    return create(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Returns a new size 20 pool that will use
   * {@link ArrayList#ArrayList()} to create new lists as necessary and will call
   * {@link List#clear()} on all lists as they are returned to the pool.
   *
   * @see #threadSafeList(int)
   */
  public static <T> Pools.Pool<List<T>> threadSafeList() {
    // Default capacity of 20.
    return threadSafeList(20);
  }

  /**
   * Returns a new pool with the given size that
   * will use {@link ArrayList#ArrayList()} to create new lists as necessary and will call
   * {@link List#clear()} on all lists as they are returned to the pool.
   *
   * @param size The size of the pool.
   * @param <T>  The type of objects in the list.
   * @return The new pool.
   * @see #threadSafeList()
   */
  public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
    return createPool(
        new Pools.SynchronizedPool<List<T>>(size),
        new Factory<List<T>>() {
          @Override
          public List<T> create() {
            return new ArrayList<T>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> object) {
            // Lists are emptied on release, so the next acquirer always starts with an empty list.
            // A caller that keeps using a list after handing it back will see it cleared.
            object.clear();
          }
        });
  }

  /**
   * An interface for data classes that can be reused to reduce allocations.
   */
  public interface Poolable {
    /**
     * Returns the {@link StateVerifier} that the pool marks when this object is released or acquired.
     * @return The {@link StateVerifier} for this object.
     */
    StateVerifier getVerifier();
  }

  /**
   * Resets objects as they are returned to the pool.
   *
   * @param <T> The type of the object that will be reset.
   */
  public interface Resetter<T> {
    void reset(T object);
  }

  /**
   * Responsible for creating instances of the pooled class if/when the pool is empty.
   *
   * @param <T> The type of the object to be created.
   */
  public interface Factory<T> {
    T create();
  }

  /**
   * Adds a factory fallback for an empty pool and a reset on release to the wrapped Pools.Pool.
   * Without the Resetter the pooled objects would carry state from their last user.
   */
  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pools.Pool<T> pool;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    /**
     * Order on release: mark the verifier with true, reset, then offer to the backing pool. The
     * instance is reset even when the backing pool's result is false, and that result is returned
     * as is.
     */
    @Override
    public boolean release(T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getVerifier().setRecycled(true);
      }
      resetter.reset(instance);
      return pool.release(instance);
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      // A null from the backing pool means nothing was reused, so the factory makes a new
      // instance. That is logged only at VERBOSE level.
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable(FACTORY_POOLS_TAG, Log.VERBOSE)) {
          Log.v(FACTORY_POOLS_TAG, "Created new " + result.getClass());
        }
      }
      // The verifier is marked with false on every acquire, whether the instance was reused or
      // just created.
      if (result instanceof Poolable) {
        ((Poolable) result).getVerifier().setRecycled(false);
      }
      return result;
    }
  }

  private static final String FACTORY_POOLS_TAG = "FactoryPools";
}
