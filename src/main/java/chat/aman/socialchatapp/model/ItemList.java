/*
 * Wraps a page of results: page, limit and offset counters, plus two untyped lists, items and
 * entries. No code here assigns either list, so on a new object both getters return null.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.List;

@IgnoreExtraProperties
public class ItemList implements Serializable {


    private int page;
    private int limit;
    private int offset;

    private List<Object> items,entries;

    /**
     * Sets all three counters to 0, the same values the no-argument constructor leaves through
     * Java defaults.
     */
    public ItemList(int i) {
        this.page = 0;
        this.limit = 0;
        this.offset = 0;
    }

    public ItemList() {
    }

    public int getPage() {
        return page;
    }

    public List<Object> getEntries() {
        return entries;
    }

    public List<Object> getItems() {
        return items;
    }
}
