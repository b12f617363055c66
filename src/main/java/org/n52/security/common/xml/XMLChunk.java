package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A piece of an XML document handed out by {@link XMLChunkIterator}: the start of a selected
 * element (no content yet, or the content read so far for a parent that is still open) or its
 * end, holding the element's XML.
 */
public class XMLChunk
{
    private final boolean m_start;
    private final List<QName> m_xpath;
    private final String m_content;
    private final XMLChunk m_parent;

    /**
     * The path runs from the document root to this element. The parent is the enclosing selected
     * chunk still open, or null when there is none.
     */
    public XMLChunk(boolean start, List<QName> xpath, String content, XMLChunk parent)
    {
        m_start = start;
        m_xpath = xpath;
        m_content = content;
        m_parent = parent;
    }

    public XMLChunk(boolean start, List<QName> xpath, XMLChunk parent)
    {
        // Content stays null, as for a start chunk with nothing read yet.
        this(start, xpath, null, parent);
    }

    public boolean isStart()
    {
        return m_start;
    }

    public List<QName> getXpath()
    {
        // Returns the list the constructor was given, not a copy.
        return m_xpath;
    }

    public String getContent()
    {
        return m_content;
    }

    public XMLChunk getParent()
    {
        return m_parent;
    }
}
