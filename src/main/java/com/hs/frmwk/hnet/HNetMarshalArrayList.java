/*
 * Holds any HNetMarshal items and reads or writes them as one wire parameter: an item count of 2
 * or 4 bytes, then, when withByteSize is on and the list is not empty, a 4-byte total of the
 * items' lengths, then each item's own encoding. Every mutator keeps the byteLength running total
 * in step, and getByteLength adds the count and size-field widths to it. unmarshal gets the count
 * from the stream, from an earlier unmarshalItemCount call or from a TransportContext attribute,
 * steps past the size field, rebuilds the list from the factory when the size differs, then lets
 * each item read itself.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class HNetMarshalArrayList extends ArrayList
implements HNetMarshal {

    static Logger logger = Logger.getLogger(HNetMarshalArrayList.class);

    /**
     * Sum of the items' getByteLength() only; neither the count nor the optional size field is
     * included.
     */
    private int byteLength = 0;

    private int itemCount = 0;
    private HNetMarshalFactory itemFactory = null;
    /**
     * Only setItemCountMarshaled changes this; a caller that writes the count itself sets it true
     * so marshal and getByteLength leave the count out.
     */
    private boolean itemCountMarshaled = false;
    /**
     * When true, unmarshal uses itemCount as already read and does not read or look it up again.
     */
    private boolean itemCountUnmarshaled = false;
    /**
     * Selects a 2-byte count instead of 4 bytes, both for writing and for reading from the stream.
     */
    private boolean itemCountMarshalAsShort = false;

    /**
     * Names a TransportContext attribute whose value property supplies the count in place of
     * reading it from the stream.
     */
    private String itemCountValueKey;

    /**
     * Adds a 4-byte field holding byteLength after the count, written and read only when the list
     * has items; sender and receiver must agree on it.
     */
    private boolean withByteSize;

    public HNetMarshalArrayList() {
        super();
    }

    public HNetMarshalArrayList(boolean withByteSize) {
        super();
        this.withByteSize = withByteSize;
    }

    public HNetMarshalArrayList(Collection c) {
        super(c.size());
        addAll(c);
    }

    /**
     * addAll does not read withByteSize, so assigning it after the elements gives the same result.
     */
    public HNetMarshalArrayList(Collection c, boolean withByteSize) {
        super(c.size());
        addAll(c);
        this.withByteSize = withByteSize;
    }

    public HNetMarshalArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public HNetMarshalArrayList(int initialCapacity, boolean withByteSize) {
        super(initialCapacity);
        this.withByteSize = withByteSize;
    }

    public HNetMarshalArrayList(HNetMarshalFactory itemFactory) {
        super();

        this.itemFactory = itemFactory;
    }

    public HNetMarshalArrayList(HNetMarshalFactory itemFactory, boolean withByteSize) {
        super();

        this.itemFactory = itemFactory;
        this.withByteSize = withByteSize;
    }

    public HNetMarshalArrayList(HNetMarshalFactory itemFactory, String itemCountValueKey) {
        super();

        this.itemFactory = itemFactory;
        this.itemCountValueKey = itemCountValueKey;
    }

    public HNetMarshalArrayList(HNetMarshalFactory itemFactory, String itemCountValueKey, boolean withByteSize) {
        super();

        this.itemFactory = itemFactory;
        this.itemCountValueKey = itemCountValueKey;
        this.withByteSize = withByteSize;
    }

    public void setItemFactory(HNetMarshalFactory itemFactory) {
        this.itemFactory = itemFactory;
    }
    public HNetMarshalFactory getItemFactory() {
        return itemFactory;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCountMarshalAsShort(boolean itemCountMarshalAsShort) {
        this.itemCountMarshalAsShort = itemCountMarshalAsShort;
    }
    public boolean getItemCountMarshalAsShort() {
        return itemCountMarshalAsShort;
    }

    public void setItemCountValueKey(String itemCountValueKey) {
        this.itemCountValueKey = itemCountValueKey;
    }
    public String getItemCountValueKey() {
        return itemCountValueKey;
    }

    public void setWithByteSize(boolean withByteSize) {
        this.withByteSize = withByteSize;
    }
    public boolean getWithByteSize() {
        return withByteSize;
    }

    public void setItemCountMarshaled(boolean itemCountMarshaled) {
        this.itemCountMarshaled = itemCountMarshaled;
    }
    public boolean getItemCountMarshaled() {
        return itemCountMarshaled;
    }

    public void setItemCountUnmarshaled(boolean itemCountUnmarshaled) {
        this.itemCountUnmarshaled = itemCountUnmarshaled;
    }
    public boolean getItemCountUnmarshaled() {
        return itemCountUnmarshaled;
    }

    public void marshal(OutputStream out) {
        // The count is taken from the current size on each call.
        itemCount = super.size();

        // The flag is not set here, so each marshal call on the same instance writes the count
        // again unless the caller has set it.
        if (!itemCountMarshaled) {
            try {
                if (itemCountMarshalAsShort) {
                    out.write(
                        NumberUtils.toBase256Number(itemCount, 2));
                } else {
                    out.write(
                        NumberUtils.toBase256Number(itemCount, 4));
                }
            } catch (Exception ioe) {
                throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter", ioe);
            }
        }

        try {
            // Example: items of 10 and 20 bytes write 30 here; an empty list writes nothing,
            // matching unmarshal, which reads the field only when the count is above zero.
            if (withByteSize && itemCount > 0) {
                out.write(NumberUtils.toBase256Number(byteLength, 4));
            }
        } catch (Exception ioe) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter", ioe);
        }

        // Items are written in list order with no separator, so the receiver must rebuild them in
        // the same order and with the same types.
        Iterator it = super.iterator();
        while (it.hasNext()) {
            HNetMarshal hm = (HNetMarshal)it.next();

            hm.marshal(out);
        }
    }

    /**
     * Reads a 4-byte count ahead of unmarshal; the flag it sets makes unmarshal use this count
     * instead of reading another.
     */
    public int unmarshalItemCount(InputStream in) {
        IntHolder itemCountHolder = new IntHolder();
        itemCountHolder.unmarshal(in);
        itemCount = itemCountHolder.getValue();

        itemCountUnmarshaled = true;

        return itemCount;
    }

    /**
     * Same as unmarshalItemCount but reads the 2-byte form through a ShortHolder.
     */
    public int unmarshalItemCountAsShort(InputStream in) {
        ShortHolder itemCountHolder = new ShortHolder();
        itemCountHolder.unmarshal(in);
        itemCount = itemCountHolder.getValue();

        itemCountUnmarshaled = true;

        return itemCount;
    }

    public void unmarshal(InputStream in) {

        if (!itemCountUnmarshaled) {
            // Without a factory the list could not create items for an unknown count, so it must
            // have been prefilled and the count read beforehand.
            if (null == itemFactory) {
                throw new RuntimeException("unmarshalItemCount() has to be called before calling unmarshal()!");
            }

            if (null == itemCountValueKey) {
                if (itemCountMarshalAsShort) {
                    unmarshalItemCountAsShort(in);
                } else {
                    unmarshalItemCount(in);
                }
            } else {
                // The attribute must expose a value property whose string form parses as an int; a
                // missing property, a null value or a parse failure all end in the
                // RuntimeException below.
                Object target = TransportContext.getAttribute(itemCountValueKey);
                if (null == target) {
                    throw new RuntimeException("itemCountValueKey has not been set! " + itemCountValueKey);
                }
                try {
                    Object valueProp = PropertyUtils.getProperty(target, "value");
                    itemCount = Integer.parseInt(valueProp.toString());
                } catch (Exception e) {
                    throw new RuntimeException("Failed to access to the value property on " + target, e);
                }
            }
        }
        // Guards the loop below, which counts up with != and would never reach a negative target.
        if (itemCount < 0) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Invalid item count: " + itemCount);
        }
        // The received total is read to move the stream past it to the first item; byteLength is
        // rebuilt from the items below.
        if (withByteSize && itemCount > 0) {
            IntHolder totalByteSizeHolder = new IntHolder();
            totalByteSizeHolder.unmarshal(in);
        }

        // Example: itemCount 3 with an empty list adds three factory instances; itemCount 0 with
        // two items leaves the list empty. When the size already matches, the existing items are
        // filled in place.
        if (itemCount != super.size()) {
            if (null == itemFactory) {
                throw new RuntimeException("Please add proper counts of HNetMarshal elements!");
            } else {
                clear();

                for (int i = 0; i != itemCount; i++) {
                    add(itemFactory.getInstance());
                }
            }
        }

        Iterator it = super.iterator();
        while (it.hasNext()) {
            HNetMarshal hm = (HNetMarshal)it.next();

            // Swapping the item's length before reading for its length after keeps byteLength
            // equal to the items' current sum.
            byteLength -= hm.getByteLength();
            hm.unmarshal(in);
            byteLength += hm.getByteLength();
        }
    }

    public void setCapacity(int capacity) {
        // nothing to do
    }

    public int getCapacity() {
        return -1;
    }

    public int getByteLength() {
        // Example: items of 10 and 20 bytes with the 4-byte count and withByteSize give 30 + 4 + 4
        // = 38; with the count marked as marshaled it is 34, and an empty list gives only the
        // count width, 4.
        int length = 0;
        if (!itemCountMarshaled) {
            length = byteLength + ((itemCountMarshalAsShort)?2:4);
            if (withByteSize && super.size() > 0) {
                length = length + 4;
            }
        } else {
            length = byteLength;
            if (withByteSize && super.size() > 0) {
                length = length + 4;
            }
        }
        return length;
    }

    /**
     * Both add methods accept any HNetMarshal and add its length at the time of adding.
     */
    public void add(int index, Object element) {
        if (element instanceof HNetMarshal) {
            super.add(index, element);

            HNetMarshal hm = (HNetMarshal)element;
            byteLength += hm.getByteLength();

        } else {
            throw new RuntimeException("Cannot add an object which is not an HNetMarshal!");
        }
    }

    public boolean add(Object o) {
        if (o instanceof HNetMarshal) {
            HNetMarshal hm = (HNetMarshal)o;
            byteLength += hm.getByteLength();
            return super.add(o);

        } else {
            throw new RuntimeException("Cannot add an object which is not an HNetMarshal!");
        }
    }

    /**
     * Elements that are not HNetMarshal are skipped while the rest are still added; the result is
     * true only when every element went in.
     */
    public boolean addAll(Collection c) {
        boolean anyFailed = false;

        Iterator it = c.iterator();
        while (it.hasNext()) {

            try {
                HNetMarshal hm = (HNetMarshal)it.next();

                if (super.add(hm)) {
                    byteLength += hm.getByteLength();
                } else {
                    anyFailed = true;
                }
            } catch (Exception e) {
                anyFailed = true;
            }
        }

        return (!anyFailed);
    }

    public boolean addAll(int index, Collection c) {
        boolean anyFailed = false;

        Iterator it = c.iterator();

        int offset = 0;

        while (it.hasNext()) {
            try {
                HNetMarshal hm = (HNetMarshal)it.next();

                // offset advances only for elements that passed the cast, so the added items sit
                // next to each other from index on.
                super.add(index + offset++, hm);
                byteLength += hm.getByteLength();
            } catch (Exception e) {
                anyFailed = true;
            }
        }

        return (!anyFailed);
    }

    /**
     * Resetting byteLength keeps it matching the now empty list; unmarshal relies on this before
     * refilling.
     */
    public void clear() {
        super.clear();

        byteLength = 0;
    }

    public Object remove(int index) {
        HNetMarshal rhm = (HNetMarshal)super.remove(index);

        byteLength -= rhm.getByteLength();

        return rhm;
    }

    public boolean remove(Object o) {
        HNetMarshal rhm = (HNetMarshal)o;

        // ArrayList removes the first element for which equals holds.
        boolean removed = super.remove(rhm);

        if (removed) {
            byteLength -= rhm.getByteLength();
        }

        return removed;
    }

    public boolean removeAll(Collection c) {
        boolean anyFailed = false;

        Iterator it = c.iterator();
        while (it.hasNext()) {

            try {
                HNetMarshal rhm = (HNetMarshal)it.next();

                // Each entry of c removes at most one matching element; an entry with no match or
                // of another type makes the result false while the others still go.
                if (super.remove(rhm)) {
                    byteLength -= rhm.getByteLength();
                } else {
                    anyFailed = true;
                }
            } catch (Exception e) {
                anyFailed = true;
            }
        }

        return (!anyFailed);
    }

    public boolean retainAll(Collection c) {
        boolean anyFailed = false;

        // iterate over a copy so elements can be removed from this list
        Iterator it = new ArrayList(this).iterator();
        while (it.hasNext()) {

            try {
                HNetMarshal hm = (HNetMarshal)it.next();

                // Elements not found in c are removed one by one, each lowering byteLength by its
                // own length.
                if (!c.contains(hm)) {
                    if (super.remove(hm)) {
                        byteLength -= hm.getByteLength();
                    } else {
                        anyFailed = true;
                    }
                }
            } catch (Exception e) {
                anyFailed = true;
            }
        }

        return (!anyFailed);
    }

    public Object set(int index, Object element) {
        HNetMarshal ohm = null;

        try {
            HNetMarshal nhm = (HNetMarshal)element;

            // A non-HNetMarshal element or a bad index leaves the list unchanged and returns null;
            // otherwise the old element's length is swapped for the new one's.
            ohm = (HNetMarshal)super.set(index, nhm);

            byteLength -= ohm.getByteLength();
            byteLength += nhm.getByteLength();
        } catch (Exception e) {
        }

        return ohm;
    }
}
