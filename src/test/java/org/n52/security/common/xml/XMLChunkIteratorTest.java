/*
 * Tests XMLChunkIterator by draining it into a list and checking each chunk's start flag, element
 * path, content and parent. The documents cover selection by QName and by a caller's Matcher,
 * nested selections, byte and character input, a classpath DTD, a source with no stream, and
 * malformed XML.
 */
package org.n52.security.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.junit.Test;
import org.xml.sax.InputSource;

public class XMLChunkIteratorTest
{
    private static final String NS = "urn:test";

    @Test
    public void splitsByElementNamesInDocumentOrder()
    {
        List<XMLChunk> chunks = readAll(new XMLChunkIterator(source("<r xmlns:t='urn:test'><t:a x='1'>one</t:a><b>two</b></r>"),
                new QName(NS, "a"), new QName("b")));

        // Each selected element yields a start chunk and an end chunk. The path runs from the
        // root, and start chunks with no selected ancestor carry null content.
        assertEquals(4, chunks.size());
        assertChunk(chunks.get(0), true, Arrays.asList(new QName("r"), new QName(NS, "a")), null);
        // The end chunk stands alone: the prefix declared on the root is declared again, here even
        // on b, which never uses it.
        assertChunk(chunks.get(1), false, Arrays.asList(new QName("r"), new QName(NS, "a")),
                "<t:a xmlns:t=\"urn:test\" x=\"1\">one</t:a>");
        assertChunk(chunks.get(2), true, Arrays.asList(new QName("r"), new QName("b")), null);
        assertChunk(chunks.get(3), false, Arrays.asList(new QName("r"), new QName("b")),
                "<b xmlns:t=\"urn:test\">two</b>");
    }

    @Test
    public void splitsByCallersMatcherOnThePath()
    {
        XMLChunkIterator.Matcher bUnderRoot = new XMLChunkIterator.Matcher()
        {
            public boolean matches(List<QName> elementPath)
            {
                // A size of 2 means a direct child of the root, so the b inside a, with path r, a,
                // b, is skipped and only the top b yields chunks.
                return (elementPath.size() == 2) && elementPath.get(1).getLocalPart().equals("b");
            }
        };

        List<XMLChunk> chunks = readAll(new XMLChunkIterator(source("<r><a><b>deep</b></a><b>top</b></r>"), bUnderRoot));

        assertEquals(2, chunks.size());
        assertEquals("<b>top</b>", chunks.get(1).getContent());
    }

    @Test
    public void nestedChunksLinkToTheOuterChunk()
    {
        // the first b's writer, back in the pool, must serve only one of the open chunks a and b
        List<XMLChunk> chunks = readAll(new XMLChunkIterator(source("<r><b>0</b><a>x<b>y</b>z</a></r>"),
                new QName("a"), new QName("b")));

        // The six chunks are the first b's start and end, a's start, the inner b's start and end,
        // then a's end, so indexes 3 and 4 are the inner b.
        assertEquals(6, chunks.size());
        XMLChunk innerStart = chunks.get(3);
        XMLChunk innerEnd = chunks.get(4);
        // The parent is a's start chunk, holding the text read up to the inner b.
        assertChunk(innerStart.getParent(), true, Arrays.asList(new QName("r"), new QName("a")), "<a>x");
        assertSame(innerStart.getParent(), innerEnd.getParent());
        assertEquals("<b>y</b>", innerEnd.getContent());
        // The inner b's markup goes only into its own chunk, so a's end content keeps x and z with
        // no trace of b.
        assertChunk(chunks.get(5), false, Arrays.asList(new QName("r"), new QName("a")), "<a>xz</a>");
        assertNull(chunks.get(5).getParent());
    }

    @Test
    public void readsByteStreamInItsEncodingAndCharacterStreamWithSystemId() throws Exception
    {
        // The bytes have no XML declaration, so the two non-ASCII letters decode correctly only if
        // the encoding set on the InputSource is used.
        InputSource bytes = new InputSource(new ByteArrayInputStream("<r><b>gr\u00fc\u00df</b></r>".getBytes("ISO-8859-1")));
        bytes.setEncoding("ISO-8859-1");
        assertEquals("<b>gr\u00fc\u00df</b>", readAll(new XMLChunkIterator(bytes, new QName("b"))).get(1).getContent());

        InputSource chars = source("<r><b>\u00e9t\u00e9</b></r>");
        chars.setSystemId("urn:doc");
        assertEquals("<b>\u00e9t\u00e9</b>", readAll(new XMLChunkIterator(chars, new QName("b"))).get(1).getContent());
    }

    @Test
    public void resolvesDtdFromTheClasspath() throws Exception
    {
        String xml = "<!DOCTYPE r SYSTEM \"chunk-test.dtd\"><r><b>&greeting;</b></r>";
        InputSource bare = new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        // The entity is defined only in chunk-test.dtd, a test classpath resource, and the source
        // has no system id to resolve it against.
        assertEquals("<b>hello from the classpath</b>",
                readAll(new XMLChunkIterator(bare, new QName("b"))).get(1).getContent());
    }

    @Test
    public void rejectsInputSourceWithoutStream()
    {
        try
        {
            // The source has only a system id and no byte or character stream, and construction is
            // expected to fail at once.
            new XMLChunkIterator(new InputSource("urn:no-stream"), new QName("b"));
            fail("expected IllegalArgumentException");
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    @Test
    public void malformedXmlFailsWithTheParsersError()
    {
        // The second b is closed by </r>. Construction must succeed; the error is expected while
        // reading, wrapped in DOMParserException with the StAX exception as its cause.
        XMLChunkIterator chunks = new XMLChunkIterator(source("<r><b>one</b><b>two</r>"), new QName("b"));

        try
        {
            readAll(chunks);
            fail("expected DOMParserException");
        }
        catch (DOMParserException e)
        {
            assertTrue(e.getCause() instanceof XMLStreamException);
        }
    }

    private static InputSource source(String xml)
    {
        return new InputSource(new StringReader(xml));
    }

    /**
     * Drains the iterator, calling next only after hasNext returns true.
     */
    private static List<XMLChunk> readAll(XMLChunkIterator iterator)
    {
        List<XMLChunk> chunks = new ArrayList<XMLChunk>();

        while (iterator.hasNext())
        {
            chunks.add(iterator.next());
        }

        return chunks;
    }

    private static void assertChunk(XMLChunk chunk, boolean start, List<QName> xpath, String content)
    {
        assertEquals(start, chunk.isStart());
        assertEquals(xpath, chunk.getXpath());
        assertEquals(content, chunk.getContent());
    }
}
