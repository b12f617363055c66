/*
 * Pools objects per key as a LIFO stack: acquire reuses the most recently released object or calls
 * create, and release keeps an object only while fewer than maxIdle are idle for that key.
 */
package org.n52.security.common.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A pool of reusable objects per key, keeping at most a given number of idle objects a key.
 */
public abstract class AbstractObjectPool<T, K>
{
    private final int m_maxIdle;
    private final Map<K, LinkedList<T>> m_idleObjects = new HashMap<K, LinkedList<T>>();

    public AbstractObjectPool(int maxIdle)
    {
        m_maxIdle = maxIdle;
    }

    public T acquire(K key)
    {
        LinkedList<T> idle = m_idleObjects.get(key);

        if ((idle == null) || idle.isEmpty())
        {
            return create(key);
        }

        return idle.removeFirst();
    }

    public void release(T object, K key)
    {
        LinkedList<T> idle = m_idleObjects.get(key);

        if (idle == null)
        {
            idle = new LinkedList<T>();
            m_idleObjects.put(key, idle);
        }

        // Objects past the limit are dropped; with maxIdle 2, a third release for one key is
        // discarded, and a limit of zero keeps none.
        if (idle.size() < m_maxIdle)
        {
            idle.addFirst(object);
        }
    }

    public abstract T create(K key);
}
