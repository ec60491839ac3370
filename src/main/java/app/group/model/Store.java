/*
 * Holds a store's key and name, built either from a stored map or from all fields, including the
 * transient uid and image Uri. Identity rests only on the final key.
 */
package app.group.model;

import android.net.Uri;

import java.util.Map;
import java.util.Objects;

public class Store {
    public final String key;

    public String name;
    public transient String uid;
    public transient Uri imageUri;

    /**
     * Reads only "name" and leaves the transient uid and imageUri null. A non-String name throws
     * ClassCastException.
     */
    public Store(String key, Map<String, Object> map) {
        this.key = key;
        this.name = (String) map.get("name");
    }

    public Store(String uid, String name, String key, Uri imageUri) {
        this.uid = uid;

        this.name = name;
        this.key = key;
        this.imageUri = imageUri;
    }

    /**
     * Only key is compared, so two Stores with the same key are equal even if their names, uids or
     * images differ; hashCode uses the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Store store = (Store) o;
        return key.equals(store.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
