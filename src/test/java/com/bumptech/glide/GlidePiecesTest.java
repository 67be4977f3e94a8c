/*
 * Runs three checks on Glide. ObjectKey's equality, hash and disk-cache bytes follow the wrapped
 * object. FactoryPools hands back released objects and marks them through their StateVerifier. The
 * list pool empties each list it takes back.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {

    @Test
    public void objectKeyFollowsTheWrappedObject() throws Exception {
        ObjectKey key = new ObjectKey("foto.jpg");
        assertEquals(new ObjectKey("foto.jpg"), key);
        assertEquals("foto.jpg".hashCode(), key.hashCode());
        assertNotEquals(new ObjectKey("lain.jpg"), key);
        // A key never equals the bare object it wraps, even though the hashes match.
        assertNotEquals("foto.jpg", key);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The key writes the UTF-8 bytes of its string into the digest, so the result equals a
        // plain SHA-256 of "foto.jpg".
        key.updateDiskCacheKey(digest);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("foto.jpg".getBytes(StandardCharsets.UTF_8)),
                digest.digest());
        assertThrows(NullPointerException.class, () -> new ObjectKey(null));
    }

    /**
     * As a Poolable, the item lets FactoryPools reach its verifier and set or clear the recycled
     * mark on release and acquire.
     */
    static class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = StateVerifier.newInstance();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolCreatesReusesAndMarksItsObjects() {
        // A pool of size 1 keeps at most one released item.
        Pools.Pool<Item> pool = FactoryPools.threadSafe(1, Item::new);
        Item item = pool.acquire();
        item.verifier.throwIfRecycled();
        assertTrue(pool.release(item));
        // After release the verifier counts as recycled, so any use that calls throwIfRecycled
        // throws.
        assertThrows(IllegalStateException.class, item.verifier::throwIfRecycled);
        // Acquiring hands back the same item and clears its recycled mark, as the next check
        // shows.
        assertSame(item, pool.acquire());
        item.verifier.throwIfRecycled();
        // The pool is empty again, so the factory builds a new Item.
        assertNotSame(item, pool.acquire());
    }

    @Test
    public void listPoolClearsListsOnRelease() {
        Pools.Pool<List<String>> pool = FactoryPools.threadSafeList(2);
        List<String> list = pool.acquire();
        list.add("a");
        // Release clears the list before keeping it, so the same instance comes back empty.
        pool.release(list);
        assertSame(list, pool.acquire());
        assertTrue(list.isEmpty());
    }
}
