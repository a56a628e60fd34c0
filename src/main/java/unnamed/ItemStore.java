package unnamed;

import java.util.Collections;
import java.util.List;

public interface ItemStore {
    List<StoredItem> load(ItemQuery query);

    void save(ItemQuery query, List<StoredItem> items);

    /**
     * A no-op store: load always returns an empty immutable list, and save discards the items.
     */
    ItemStore EMPTY =
            new ItemStore() {
                @Override
                public List<StoredItem> load(ItemQuery query) {
                    return Collections.emptyList();
                }

                @Override
                public void save(ItemQuery query, List<StoredItem> items) {}
            };
}
