/*
 * Keeps a bounded list of items, newest first. The constructor copies at most maxSize of the given
 * items. insertRecent moves or adds an item to the front and drops the last one past the limit.
 */
package im.weshine.stickers.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchHis<T> implements Serializable {
    private int maxSize;
    private List<T> items = new ArrayList<>();

    public SearchHis(int maxSize, List<T> items) {
        this.maxSize = maxSize;
        if (items != null) {
            if (items.size() <= this.maxSize)
                this.items.addAll(items);
            else {
                // Items past maxSize are dropped and the first ones kept; e.g. maxSize 3 with five
                // items keeps items 0 to 2.
                this.items.addAll(items.subList(0, this.maxSize));
            }
        }
    }

    public int size() {
        return items.size();
    }

    public void insertRecent(T item) {
        if (item == null) return;
        // An equal item is removed first so it appears once; break ends the loop before the
        // iterator sees the change.
        for (T s : items) {
            if (item.equals(s)) {
                items.remove(s);
                break;
            }
        }
        items.add(0, item);
        if (items.size() > maxSize)
            items.remove(maxSize);
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int pos) {
        return items.size() <= pos ? null : items.get(pos);
    }

    public void removeItem(int pos) {
        if (pos < items.size())
            items.remove(pos);
    }

    public void clear() {
        items.clear();
    }
}
