// Stands in for the Android support library's ArraySet (own minimal implementation).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ArraySet<E> extends AbstractSet<E> {
    private final List<E> items = new ArrayList<>();

    public ArraySet() {}

    /**
     * Lookups scan the list linearly, whereas the library's ArraySet binary-searches hash codes.
     */
    @Override public boolean add(E e) { return !items.contains(e) && items.add(e); }
    @Override public boolean remove(Object o) { return items.remove(o); }
    @Override public boolean contains(Object o) { return items.contains(o); }
    @Override public Iterator<E> iterator() { return items.iterator(); }
    @Override public int size() { return items.size(); }
}
