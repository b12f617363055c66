/*
 * Static helpers that copy iterables into new ArrayLists, either as they are or passed one by one
 * through an AbstractTransformerFilter.
 */
package org.n52.security.common.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CollectionUtil
{
    private CollectionUtil()
    {
    }

    public static <T> void addAll(Collection<T> target, Iterable<? extends T> source)
    {
        for (T element : source)
        {
            target.add(element);
        }
    }

    /**
     * Copies into an ArrayList, so the result can grow, unlike the fixed-size view that
     * Arrays.asList returns.
     */
    public static <T> List<T> asList(T... elements)
    {
        return new ArrayList<T>(Arrays.asList(elements));
    }

    /**
     * @return a new list holding the elements as they are now
     */
    public static <T> List<T> asList(Iterable<? extends T> elements)
    {
        List<T> list = new ArrayList<T>();

        addAll(list, elements);

        return list;
    }

    /**
     * Gives one output per input, in iteration order; a null returned by the transformer is kept
     * in the list.
     */
    public static <T, S> List<T> transform(Iterable<? extends S> input, AbstractTransformerFilter<T, S> transformer)
    {
        List<T> list = new ArrayList<T>();

        for (S element : input)
        {
            list.add(transformer.transform(element));
        }

        return list;
    }
}
