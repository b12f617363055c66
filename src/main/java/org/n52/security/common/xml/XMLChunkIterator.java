/*
 * Splits a streamed XML document into chunks: each element whose root-to-element path satisfies
 * one of the matchers yields an XMLChunk when it opens and another when it closes, and the closing
 * one carries the element's serialized text. A StAX reader feeds readNext, which keeps three
 * stacks in step: element names, in-scope namespaces and open chunks. Each open chunk owns a
 * pooled writer that receives every event while that chunk is innermost. The iterator reads one
 * chunk ahead, so the constructor already parses up to the first match. Once the input ends or
 * fails, the reader is closed and the stacks are cleared.
 */
package org.n52.security.common.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.n52.security.common.collections.AbstractTransformerFilter;
import org.n52.security.common.collections.CollectionUtil;
import org.n52.security.common.util.AbstractObjectPool;
import org.xml.sax.InputSource;

public class XMLChunkIterator implements Iterator<XMLChunk>
{
    /**
     * Tried in list order, and the first match makes the element a chunk; release empties this
     * list.
     */
    private final List<Matcher> m_elementMatcher = new ArrayList<Matcher>();
    private XMLEventReader m_reader;

    /**
     * Look-ahead result for hasNext and next; null means the input is exhausted.
     */
    private XMLChunk m_currentChunk;

    /**
     * The order matters: readNext needs the reader and the stacks created by init. Only a
     * stream-opening failure becomes IllegalStateException; an IllegalArgumentException from
     * createEventReader propagates as is.
     */
    public XMLChunkIterator(InputSource source, Iterable<Matcher> elementMatcher)
    {
        CollectionUtil.addAll(m_elementMatcher, elementMatcher);

        try
        {
            m_reader = createEventReader(source);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException("Couldn't open the xml stream!", e);
        }

        init();

        m_currentChunk = readNext();
    }

    public XMLChunkIterator(InputSource source, Matcher... elementMatcher)
    {
        this(source, CollectionUtil.asList(elementMatcher));
    }

    /**
     * Each QName becomes a QNameMatcher, so an element matches by its own name whatever its
     * ancestors are.
     */
    public XMLChunkIterator(final InputSource source, QName... chunkStartElements)
    {
        this(source, CollectionUtil.transform(CollectionUtil.asList(chunkStartElements),
                new AbstractTransformerFilter<Matcher, QName>() {
                    @Override
                    public Matcher transform(QName qname)
                    {
                        return new QNameMatcher(qname);
                    }
                }));
    }

    public boolean hasNext()
    {
        return m_currentChunk != null;
    }

    /**
     * Returns the look-ahead and immediately parses the next chunk, so a parse error in a later
     * chunk is thrown by the call that returns the earlier one.
     */
    public XMLChunk next()
    {
        XMLChunk chunk = m_currentChunk;
        m_currentChunk = readNext();

        return chunk;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("<remove> is not implemented on a XMLChunkIterator");
    }

    /**
     * Consumes events until one opens or closes a chunk, writing each event into the innermost
     * open chunk on the way. Returns null at end of input.
     */
    private XMLChunk readNext()
    {
        try
        {
            for (; m_reader.hasNext();)
            {
                XMLEvent evt = m_reader.nextEvent();
                XMLChunk chunk = null;

                if (evt.isStartElement())
                {
                    StartElement startElem = evt.asStartElement();

                    // This is the live path list, not a snapshot; matchers see it with the new
                    // element already appended.
                    List<QName> path = pushElementXPath(startElem);
                    boolean isChunkElement = isChunkStart(path);
                    // The rebuilt start event replaces the parsed one, so the written tag carries
                    // the filtered namespace declarations from pushNamespaces.
                    evt = pushNamespaces(startElem, isChunkElement);

                    if (isChunkElement)
                    {
                        // The chunk is pushed before writeToChunk, so the element's own start tag
                        // goes into the new chunk's writer and not the parent's.
                        chunk = startChunk(path);
                    }
                }

                // Events outside every chunk are dropped. Events inside a nested chunk reach only
                // the nested writer, so the parent's content omits them.
                writeToChunk(evt);

                if (evt.isEndElement())
                {
                    // The closing element is still on the path here, so the path that matched at
                    // its start tag is tested again.
                    if (isChunkStart(m_elementXPath))
                    {
                        // The end tag was already written, so the chunk content includes it.
                        chunk = endChunk();
                    }

                    // Popping comes after the chunk test, which needs the full path.
                    popNamespaces();
                    popElementXPath();
                }

                if (chunk != null)
                {
                    return chunk;
                }
            }

            // End of input: resources are dropped, and null ends the iteration.
            release();

            return null;
        }
        catch (Exception e)
        {
            try
            {
                // A cleanup failure is ignored so the original cause is the one reported.
                release();
            }
            catch (Exception e1)
            {
            }

            throw new DOMParserException("error reading xml chunk", e);
        }
    }

    private XMLEventFactory m_xmlEventFactory;
    private ChunkWriterPool m_chunkWriterPool;
    private LinkedList<Chunk> m_chunkStack;

    /**
     * Creates the stacks and helpers that readNext and its helpers use; it must run before the
     * first readNext.
     */
    private void init()
    {
        m_xmlEventFactory = XMLEventFactory.newInstance();
        m_chunkWriterPool = new ChunkWriterPool();
        m_chunkStack = new LinkedList<Chunk>();
        m_namespaceStack = new LinkedList<ElementNamespaces>();
        m_elementXPath = new LinkedList<QName>();
    }

    private void release()
    {
        try
        {
            m_reader.close();
        }
        catch (XMLStreamException e)
        {
            // nothing to do
        }

        m_chunkStack.clear();
        m_elementMatcher.clear();
        m_namespaceStack.clear();
        m_reader = null;
        m_xmlEventFactory = null;
    }

    private void writeToChunk(XMLEvent evt) throws XMLStreamException
    {
        if (!m_chunkStack.isEmpty())
        {
            m_chunkStack.getFirst().getWriter().write(evt);
        }
    }

    /**
     * Opens a chunk as a child of the innermost open chunk, if one exists. For a matched b nested
     * in a matched a, the snapshot of a holds the text written so far, such as the start tag of a
     * and any text before b, and becomes the parent of b.
     */
    private XMLChunk startChunk(List<QName> path) throws XMLStreamException
    {
        Chunk parentChunk = m_chunkStack.isEmpty()
            ? null
            : m_chunkStack.getFirst();

        XMLChunk parent = null;

        if (parentChunk != null)
        {
            XMLChunk old = parentChunk.getXmlChunk();

            // The parent's XMLChunk is replaced, so later children and the parent's closing chunk
            // refer to this snapshot with content.
            parent = new XMLChunk(true, old.getXpath(), parentChunk.getWriter().getChunkContent(), old.getParent());
            parentChunk.setXmlChunk(parent);
        }

        Chunk chunk = new Chunk(new XMLChunk(true, CollectionUtil.asList(path), parent),
                m_chunkWriterPool.acquire());
        m_chunkStack.addFirst(chunk);

        return chunk.getXmlChunk();
    }

    /**
     * Pops the innermost chunk, copies its text and returns the writer to the pool. The result is
     * a closing XMLChunk with the same path and with the enclosing chunk's current XMLChunk as
     * parent.
     */
    private XMLChunk endChunk() throws XMLStreamException
    {
        Chunk chunk = m_chunkStack.removeFirst();
        String content = chunk.getWriter().getChunkContent();

        // The content is read first because releasing the writer resets its buffer.
        m_chunkWriterPool.release(chunk.getWriter());

        Chunk parentChunk = m_chunkStack.isEmpty()
            ? null
            : m_chunkStack.getFirst();

        return new XMLChunk(false, chunk.getXmlChunk().getXpath(), content, parentChunk != null
            ? parentChunk.getXmlChunk()
            : null);
    }

    private boolean isChunkStart(List<QName> path)
    {
        for (Matcher m : m_elementMatcher)
        {
            if (m.matches(path))
            {
                return true;
            }
        }

        return false;
    }

    private LinkedList<QName> m_elementXPath;

    /**
     * Returns the live list, which changes as parsing goes on.
     */
    private List<QName> pushElementXPath(StartElement elem)
    {
        m_elementXPath.addLast(elem.getName());

        return m_elementXPath;
    }

    private void popElementXPath()
    {
        m_elementXPath.removeLast();
    }

    private LinkedList<ElementNamespaces> m_namespaceStack;

    /**
     * Scopes namespaces per element. A chunk's start tag gets every in-scope declaration so its
     * text can be parsed alone, while other tags keep only new or changed declarations. Example:
     * with gml inherited and the element declaring gml to the same URI plus xlink, a chunk start
     * tag emits xml, gml and xlink, and a plain tag emits only xlink.
     */
    private XMLEvent pushNamespaces(StartElement elem, boolean isChunkStart) throws XMLStreamException
    {
        // build container of all namespaces declared in this element (local) as
        // well as all namespaces + the newly defined one's
        final ElementNamespaces namespaces = new ElementNamespaces(elem.getNamespaces(),
                m_namespaceStack.isEmpty()
                ? Collections.<Namespace>emptySet().iterator()
                : m_namespaceStack.getFirst().getAllAvailableNamespaces(), m_xmlEventFactory);

        m_namespaceStack.addFirst(namespaces);

        return m_xmlEventFactory.createStartElement(elem.getName(),
                elem.getAttributes(), isChunkStart
                ? namespaces.getAllAvailableNamespaces()
                : namespaces.getLocalNamespaces());
    }

    private void popNamespaces()
    {
        m_namespaceStack.removeFirst();
    }

    private XMLEventReader createEventReader(InputSource source)
        throws XMLStreamException
    {
        // Namespace awareness is needed for QName matching; external entities are not loaded.
        XMLInputFactory inFactory = XMLInputFactory.newInstance();

        inFactory.setXMLResolver(new ClasspathXMLResolver());
        inFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        XMLEventReader reader;

        // Priority: byte stream with a non-empty encoding, then byte stream with a systemId, then
        // the bare byte stream; after that a character stream with or without a systemId. A source
        // with only a systemId is rejected.
        if (source.getByteStream() != null)
        {
            if ((source.getEncoding() != null) && (source.getEncoding().length() > 0))
            {
                reader = inFactory.createXMLEventReader(source.getByteStream(), source.getEncoding());
            }
            else if ((source.getSystemId() != null) && (source.getSystemId().length() > 0))
            {
                reader = inFactory.createXMLEventReader(source.getSystemId(), source.getByteStream());
            }
            else
            {
                reader = inFactory.createXMLEventReader(source.getByteStream());
            }
        }
        else if (source.getCharacterStream() != null)
        {
            if ((source.getSystemId() != null) && (source.getSystemId().length() > 0))
            {
                reader = inFactory.createXMLEventReader(source.getSystemId(), source.getCharacterStream());
            }
            else
            {
                reader = inFactory.createXMLEventReader(source.getCharacterStream());
            }
        }
        else
        {
            throw new IllegalArgumentException("InputSource holds no valid input");
        }

        return reader;
    }

    /**
     * Namespace view of one element: the declarations it adds and all the bindings in scope below
     * it, both keyed by prefix.
     */
    private static final class ElementNamespaces
    {
        private Map<String, Namespace> m_localNamespaces = new HashMap<String, Namespace>();
        private Map<String, Namespace> m_allAvailableNamespaces = new HashMap<String, Namespace>();

        private ElementNamespaces(Iterator<Namespace> elementNamespaces, Iterator<Namespace> parentNamespaces,
            XMLEventFactory fac)
        {
            parseNamespaces(elementNamespaces, parentNamespaces, fac);
        }

        private void parseNamespaces(Iterator<Namespace> elementNamespaces, Iterator<Namespace> parentNamespaces,
            XMLEventFactory fac)
        {
            addToLocalNamespaces(elementNamespaces);

            while (parentNamespaces.hasNext())
            {
                Namespace ns = parentNamespaces.next();

                // Keyed by prefix, so an inherited binding and a local one with the same prefix
                // collide; the local one wins later through putAll.
                m_allAvailableNamespaces.put(ns.getPrefix(), ns);
            }

            // the "xml" prefix is predefined, so it is always available
            if (!m_allAvailableNamespaces.containsKey("xml"))
            {
                m_allAvailableNamespaces.put("xml",
                    fac.createNamespace("xml", "http://www.w3.org/XML/1998/namespace"));
            }

            // Drops local declarations that repeat an inherited prefix with an identical URI. A
            // prefix rebound to another URI stays local.
            removeAllreadyAvailableNamespacesFromLocal();

            m_allAvailableNamespaces.putAll(m_localNamespaces);
        }

        private void removeAllreadyAvailableNamespacesFromLocal()
        {
            for (Iterator<String> iterator = m_localNamespaces.keySet().iterator(); iterator.hasNext();)
            {
                String prefix = iterator.next();

                if (m_allAvailableNamespaces.containsKey(prefix)
                        && m_allAvailableNamespaces.get(prefix).getNamespaceURI()
                        .equals(m_localNamespaces.get(prefix).getNamespaceURI()))
                {
                    iterator.remove();
                }
            }
        }

        private void addToLocalNamespaces(Iterator<Namespace> namespaces)
        {
            while (namespaces.hasNext())
            {
                Namespace namespace = namespaces.next();

                m_localNamespaces.put(namespace.getPrefix(), namespace);
            }
        }

        public Iterator<Namespace> getLocalNamespaces()
        {
            return m_localNamespaces.values().iterator();
        }

        public Iterator<Namespace> getAllAvailableNamespaces()
        {
            return m_allAvailableNamespaces.values().iterator();
        }
    }

    public interface Matcher
    {
        boolean matches(List<QName> elementPath);
    }

    public static class QNameMatcher implements Matcher
    {
        private QName m_qname;

        public QNameMatcher(QName qname)
        {
            m_qname = qname;
        }

        @Override
        public boolean matches(List<QName> elementPath)
        {
            // Compares only the last path element. Every call site pushes the element first, so
            // the path is never empty here.
            return elementPath.get(elementPath.size() - 1).equals(m_qname);
        }
    }

    private static final class Chunk
    {
        private XMLChunk m_xmlChunk;
        private final ChunkWriter m_writer;

        private Chunk(XMLChunk xmlChunk, ChunkWriter writer) throws XMLStreamException
        {
            m_xmlChunk = xmlChunk;
            m_writer = writer;
        }

        public XMLChunk getXmlChunk()
        {
            return m_xmlChunk;
        }

        public void setXmlChunk(XMLChunk xmlChunk)
        {
            m_xmlChunk = xmlChunk;
        }

        public ChunkWriter getWriter()
        {
            return m_writer;
        }
    }

    /**
     * Reuses ChunkWriter instances across chunks, so each nesting level does not build a new
     * output factory and buffer.
     */
    private static final class ChunkWriterPool extends AbstractObjectPool<ChunkWriter, Void>
    {
        public ChunkWriterPool()
        {
            super(3);
        }

        public ChunkWriter acquire()
        {
            return acquire(null);
        }

        public void release(ChunkWriter w)
        {
            // Reset before pooling, so the next acquirer starts with an empty buffer and no event
            // writer.
            w.release();
            release(w, null);
        }

        @Override
        public ChunkWriter create(Void key)
        {
            try
            {
                return new ChunkWriter();
            }
            catch (XMLStreamException e)
            {
                throw new IllegalStateException("can't create xml chunk writer!", e);
            }
        }
    }

    /**
     * Serializes StAX events into an in-memory buffer; the event writer is created on first write
     * and dropped on release.
     */
    private static final class ChunkWriter
    {
        private ResettableStringWriter m_stringWriter = new ResettableStringWriter();
        private XMLEventWriter m_eventWriter;
        private XMLOutputFactory m_eventWriterFactory = XMLOutputFactory.newInstance();

        public ChunkWriter() throws XMLStreamException
        {
            super();
        }

        public void write(XMLEvent evt) throws XMLStreamException
        {
            getEventWriter().add(evt);
        }

        /**
         * Flushes pending output but does not reset, so repeated calls return growing prefixes of
         * the same chunk.
         */
        public String getChunkContent() throws XMLStreamException
        {
            if (m_eventWriter != null)
            {
                m_eventWriter.flush();
            }

            return m_stringWriter.getString();
        }

        private XMLEventWriter getEventWriter() throws XMLStreamException
        {
            if (m_eventWriter == null)
            {
                // Clearing the buffer when the event writer is created means a pooled writer never
                // shows leftover text.
                m_stringWriter.reset();
                m_eventWriter = m_eventWriterFactory.createXMLEventWriter(m_stringWriter);
            }

            return m_eventWriter;
        }

        public void release()
        {
            try
            {
                m_eventWriter.close();
            }
            catch (XMLStreamException ex)
            {
            }

            m_eventWriter = null;

            m_stringWriter.reset();
        }
    }

    /**
     * Unsynchronized StringBuilder-backed Writer whose buffer can be cleared and reused between
     * chunks.
     */
    private static final class ResettableStringWriter extends Writer
    {
        private StringBuilder m_buffer = new StringBuilder(1024);
        /**
         * When reset finds more than 1,048,576 chars buffered, it discards the builder instead of
         * keeping its large capacity.
         */
        private int m_maxChars = 1024 * 1024;

        private ResettableStringWriter()
        {
            super();
        }

        private ResettableStringWriter(int maxChars)
        {
            m_maxChars = maxChars;
        }

        public void close() throws IOException
        {
            // nothing to close here
        }

        public void flush() throws IOException
        {
            // nothing to flush here
        }

        public void write(char[] cbuf, int off, int len) throws IOException
        {
            m_buffer.append(cbuf, off, len);
        }

        public String getString()
        {
            // Returns a new String of the whole buffer; the buffer itself is left unchanged.
            return m_buffer.substring(0);
        }

        public ResettableStringWriter reset()
        {
            // replace an oversized buffer so its memory can be freed
            if (m_buffer.length() > m_maxChars)
            {
                m_buffer = new StringBuilder(1024);
            }

            m_buffer.setLength(0);

            return this;
        }
    }
}
