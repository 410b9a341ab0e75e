/*
 * Ordered collection of DocumentPrototype objects: parsers fill it with add, and consumers iterate
 * it or ask its size. Iteration follows insertion order.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentPrototypes implements Iterable<DocumentPrototype>
{
    /**
     * The initial capacity of 128 only presizes the list; it grows beyond that as needed.
     */
    private final List<DocumentPrototype> maps = new ArrayList<>(128);

    private DocumentPrototypes()
    {
    }

    public static DocumentPrototypes create()
    {
        return new DocumentPrototypes();
    }

    public void add(DocumentPrototype prototype)
    {
        maps.add(prototype);
    }
    
    @Override
    public Iterator<DocumentPrototype> iterator()
    {
        return maps.iterator();
    }

    public int size()
    {
        return maps.size();
    }
}
