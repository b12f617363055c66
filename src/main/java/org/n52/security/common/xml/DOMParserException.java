package org.n52.security.common.xml;

/**
 * Thrown when an XML document can't be parsed.
 */
public class DOMParserException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can pass through methods that declare no exceptions.
     */
    public DOMParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
