/*
 * Lists models that carry integer ids, and lets an Integer passed to contains or indexOf match an
 * element's id instead of the element itself.
 */
package us.bridanix.lighting.client.model;

import java.util.ArrayList;
import java.util.Collection;

public class IdentifiedList<ObjectType extends IdentifiedModel> extends ArrayList<ObjectType> {
    public IdentifiedList() {
    }

    public IdentifiedList(Collection<ObjectType> collection) {
        super(collection);
    }

    /**
     *  @return A hash that represents the unique list of IDs
     */
    public int idHash() {
        // Folds ids in list order as 31*result+id, counting null items as 0, so order matters: ids
        // 3 then 5 give 31*1+3=34, then 31*34+5=1059.
        final int prime = 31;
        int result = 1;
        for (ObjectType item : this) {
            result = prime * result + (item == null ? 0 : item.getId());
        }
        return result;
    }

    @Override
    public boolean contains(Object o) {
        // An Integer that matches no id falls back to ArrayList's equals-based lookup.
        if (o instanceof Integer) {
            for (ObjectType i : this) {
                if (i.getId() == (Integer) o) {
                    return true;
                }
            }
        }
        return super.contains(o);
    }

    @Override
    public int indexOf(Object object) {
        if (object instanceof Integer) {
            int objectId = (Integer) object;
            for (int i = 0; i < size(); i++) {
                if (get(i).getId() == objectId) {
                    return i;
                }
            }
        }
        return super.indexOf(object);
    }
}
