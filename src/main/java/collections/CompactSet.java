package collections;

import java.util.LinkedHashSet;

/** An insertion-ordered set sized up front. */
public final class CompactSet extends LinkedHashSet<Object> {
    public CompactSet(int capacity) {
        super(capacity);
    }
}
