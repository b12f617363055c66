package org.n52.security.common.xml;

import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

/**
 * Resolves an entity's system id as a resource on the classpath; where there is none, the
 * parser resolves it as usual.
 */
public class ClasspathXMLResolver implements XMLResolver
{
    public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
        throws XMLStreamException
    {
        if (systemID == null)
        {
            // Without a system id there is nothing to look up.
            return null;
        }

        // This is null when no such resource exists, and the parser then resolves the entity as
        // usual.
        return ClasspathXMLResolver.class.getClassLoader().getResourceAsStream(systemID);
    }
}
