package collection;

import androidx.collection.ArrayMap;

/**
 * A small map kept in index-ordered arrays, as used for the running transitions of each scene root.
 */
public final class IndexedMap<K, V> extends ArrayMap<K, V>
{
}
