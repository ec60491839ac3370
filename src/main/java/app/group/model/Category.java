/*
 * Node of a category tree holding its children, parent id and a sort key built from its full path,
 * plus a lowercase search key. Equality and hash use only id, so list lookups and removals match
 * by id. Ordering compares sort keys, computing them on first use. getChildren re-sorts only when
 * the child count differs from the cached count, which is why code that edits children resets
 * cachedChildCount to -1.
 */
package app.group.model;

import app.data.DataManager;
import app.util.maps.MapReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Category extends BaseModel implements Comparable {
    public final List<Category> children = new ArrayList<>();
    public String name;
    public String id;
    public String parentId;
    public String sortKey = null;
    public String searchKey = "";
    public int cachedChildCount = -1;
    public boolean builtIn = false;

    /**
     * New local categories get a random UUID as id.
     */
    public Category(String name, String parentId) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.parentId = parentId;
    }

    public Category(String id, String name, String parentId, boolean builtIn) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.builtIn = builtIn;
    }

    /**
     * Name and parent id are read under either a short or a long key; builtIn stays false.
     */
    public Category(String id, Map<String, Object> data) {
        this.id = id;
        this.name = MapReader.readString(data, "n", "name");
        this.parentId = MapReader.readString(data, "p", "parentId");
    }

    @Override
    public String toString() {
        return "Category{name='" + name + '\'' + '}';
    }

    @Override
    public int compareTo(Object o) {
        Category other = (Category) o;
        // Either side's key is computed lazily.
        if (sortKey == null) updateSortKeys();
        if (other.sortKey == null) other.updateSortKeys();
        return sortKey == null ? 0 : sortKey.compareTo(other.sortKey);
    }

    public List<Category> getChildren() {
        // Only a size change or a -1 reset triggers a re-sort; replacing one child with another of
        // the same count keeps the old order.
        if (cachedChildCount != children.size()) {
            cachedChildCount = children.size();
            Collections.sort(children);
        }
        return children;
    }

    /**
     * Walks up through DataManager's category lookup, not a group manager's. For example, "Food"
     * whose parent is "Home" gives "Home > Food". An unknown parent id ends the chain, and an
     * empty parent path leaves the name alone.
     */
    public final String getFullPath() {
        String result = name;
        if (parentId != null) {
            Category parent = DataManager.getInstance().findCategory(parentId);
            if (parent != null) {
                String path = parent.getFullPath();
                if (!path.isEmpty()) {
                    result = path + " > " + result;
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Category other = (Category) o;
        return Objects.equals(id, other.id);
    }

    public void updateSortKeys() {
        sortKey = getFullPath();
        searchKey = sortKey.toLowerCase();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
