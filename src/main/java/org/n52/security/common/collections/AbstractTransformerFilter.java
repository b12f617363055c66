package org.n52.security.common.collections;

/**
 * Turns an element of type S into one of type T.
 */
public abstract class AbstractTransformerFilter<T, S>
{
    /**
     * CollectionUtil.transform calls this once per input element, in iteration order.
     */
    public abstract T transform(S input);
}
