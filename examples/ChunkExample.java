import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.n52.security.common.xml.XMLChunk;
import org.n52.security.common.xml.XMLChunkIterator;
import org.xml.sax.InputSource;

/**
 * Prints the start and end chunks of the given elements of an XML file.
 * Usage: java -cp target/classes examples/ChunkExample.java FILE QNAME...
 * with each QNAME as {namespaceURI}localPart.
 */
public class ChunkExample
{
    public static void main(String[] args) throws Exception
    {
        List<QName> qnames = new ArrayList<QName>();

        // Index 0 is the file, and every later argument names an element to select.
        for (int i = 1; i < args.length; i++)
        {
            // QName.valueOf reads {namespaceURI}localPart, and a bare name gets no namespace.
            qnames.add(QName.valueOf(args[i]));
        }

        try (InputStream in = new FileInputStream(args[0]))
        {
            XMLChunkIterator chunks = new XMLChunkIterator(new InputSource(in), qnames.toArray(new QName[0]));

            // Start chunks print only their path. End chunks also print their content, which is
            // the element's whole XML.
            while (chunks.hasNext())
            {
                XMLChunk chunk = chunks.next();

                System.out.println((chunk.isStart() ? "start " : "end   ") + chunk.getXpath()
                        + (chunk.isStart() ? "" : ": " + chunk.getContent()));
            }
        }
    }
}
