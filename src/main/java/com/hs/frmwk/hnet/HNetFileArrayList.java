/*
 * Holds a list of HNetFile items and reads or writes them as one wire parameter: an item count of
 * 2 or 4 bytes followed by each item's own encoding. Every add, remove, set and clear keeps the
 * byteLength running total of item lengths in step, and getByteLength adds the count width until
 * the count has been written. marshal writes the count once and then lets each item write itself.
 * unmarshal takes the count from the stream, from an earlier unmarshalItemCount call or from a
 * TransportContext attribute, rebuilds the list from the factory when the size differs, then lets
 * each item read itself in order.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class HNetFileArrayList extends ArrayList
implements HNetMarshal {

    static Logger logger = Logger.getLogger(HNetFileArrayList.class);

    /**
     * Sum of getByteLength() of the held items, without the count field; each mutator and
     * unmarshal adjust it.
     */
    private int byteLength = 0;

    /**
     * Count last written by marshal or last read by unmarshal; it sets how many items unmarshal
     * expects.
     */
    private int itemCount = 0;
    /**
     * Creates empty items when unmarshal must rebuild the list; unmarshal also requires it unless
     * the count was read beforehand.
     */
    private HNetMarshalFactory itemFactory = null;
    /**
     * When true, marshal skips the count and getByteLength leaves out its bytes; marshal sets it
     * after writing, so a second marshal on the same instance writes only the items unless this is
     * reset.
     */
    private boolean itemCountMarshaled = false;
    /**
     * When true, unmarshal uses itemCount as already read and neither reads nor looks it up again.
     */
    private boolean itemCountUnmarshaled = false;
    /**
     * Selects a 2-byte count instead of 4 bytes, both for writing and for reading from the stream.
     */
    private boolean itemCountMarshalAsShort = false;
    private boolean multicasted = false;

    /**
     * Names a TransportContext attribute whose value property supplies the count in place of
     * reading it from the stream.
     */
    private String itemCountValueKey;

    public HNetFileArrayList() {
        super();
    }

    /**
     * Elements are added with multicasted false, since the flag cannot be set before this runs;
     * any element that is not an HNetFile is skipped by addAll.
     */
    public HNetFileArrayList(Collection c) {
        super(c.size());
        addAll(c);
    }

    public HNetFileArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public HNetFileArrayList(HNetMarshalFactory itemFactory) {
        super();

        this.itemFactory = itemFactory;
    }

    public HNetFileArrayList(HNetMarshalFactory itemFactory, String itemCountValueKey) {
        super();

        this.itemFactory = itemFactory;
        this.itemCountValueKey = itemCountValueKey;
    }

    /**
     * Only items added afterwards get the new flag; elements already in the list keep theirs.
     */
    public void setMulticasted(boolean multicasted) {
        this.multicasted = multicasted;
    }

    public void setItemFactory(HNetMarshalFactory itemFactory) {
        this.itemFactory = itemFactory;
    }
    public HNetMarshalFactory getItemFactory() {
        return itemFactory;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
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
        // The count written is the current size, replacing any value given to setItemCount.
        itemCount = super.size();

        if (!itemCountMarshaled) {
            try {
                if (itemCountMarshalAsShort) {
                    out.write(
                        NumberUtils.toBase256Number(itemCount, 2));
                } else {
                    out.write(
                        NumberUtils.toBase256Number(itemCount, 4));
                }
                itemCountMarshaled = true;
            } catch (IOException ioe) {
                throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter", ioe);
            }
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

    public int unmarshalItemCountAsShort(InputStream in) {
        ShortHolder itemCountHolder = new ShortHolder();
        itemCountHolder.unmarshal(in);
        itemCount = itemCountHolder.getValue();

        itemCountUnmarshaled = true;

        return itemCount;
    }

    public void unmarshal(InputStream in) {

        // The count is obtained here only if no earlier unmarshalItemCount call supplied it.
        if (!itemCountUnmarshaled) {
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

        // Example: itemCount 3 with an empty list adds three factory instances; itemCount 0 with
        // two items leaves the list empty. When the size already matches, the existing items are
        // filled in place.
        if (itemCount != super.size()) {
            if (null == itemFactory) {
                throw new RuntimeException("Please add proper counts of HNetMarshal elements!");
            } else {
                clear();

                for (int i = 0; i != itemCount; i++) {
                    // Goes through add(Object), so the factory must return HNetFile instances, and
                    // each gets the multicasted flag.
                    add(itemFactory.getInstance());
                }
            }
        }

        Iterator it = super.iterator();
        while (it.hasNext()) {
            HNetMarshal hm = (HNetMarshal)it.next();

            // Swapping the item's length before reading for its length after keeps byteLength
            // equal to the items' current sum, e.g. 0 before and 120 after adds 120.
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
        // Example: items of 100 and 50 bytes with the 4-byte count give 154 before marshal and 150
        // once the count has been written.
        if (!itemCountMarshaled) {
            return byteLength + ((itemCountMarshalAsShort)?2:4);
        }
        return byteLength;
    }

    /**
     * Unlike add(Object), this accepts any HNetMarshal and does not set the multicasted flag.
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
        if (o instanceof HNetFile) {
            HNetFile hnf = (HNetFile)o;
            hnf.setMulticasted(multicasted);
            byteLength += hnf.getByteLength();
            return super.add(hnf);

        } else {
            throw new RuntimeException("Cannot add an object which is not an HNetFile!");
        }
    }

    /**
     * Elements that are not HNetFile are skipped while the rest are still added; the result is
     * true only when every element went in.
     */
    public boolean addAll(Collection c) {
        boolean anyFailed = false;

        Iterator it = c.iterator();
        while (it.hasNext()) {
            try {
                HNetFile hnf = (HNetFile)it.next();
                hnf.setMulticasted(multicasted);

                if (super.add(hnf)) {
                    byteLength += hnf.getByteLength();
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
                HNetFile hnf = (HNetFile)it.next();
                hnf.setMulticasted(multicasted);

                // offset advances only for elements that passed the cast, so the added files sit
                // next to each other from index on.
                super.add(index + offset++, hnf);
                byteLength += hnf.getByteLength();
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
        HNetFile hnf = (HNetFile)super.remove(index);
        byteLength -= hnf.getByteLength();

        return hnf;
    }

    public boolean remove(Object o) {
        HNetFile hnf = (HNetFile)o;

        boolean removed = super.remove(hnf);

        if (removed) {
            byteLength -= hnf.getByteLength();
        }

        return removed;
    }

    public boolean removeAll(Collection c) {
        boolean anyFailed = false;

        Iterator it = c.iterator();
        while (it.hasNext()) {

            try {
                HNetFile hnf = (HNetFile)it.next();

                // Each entry of c removes at most one matching element; an entry with no match or
                // not an HNetFile makes the result false while the others still go.
                if (super.remove(hnf)) {
                    byteLength -= hnf.getByteLength();
                } else {
                    anyFailed = true;
                }
            } catch (Exception e) {
                anyFailed = true;        
            }
        }

        return !anyFailed;
    }

    public boolean retainAll(Collection c) {
        boolean anyFailed = false;

        // iterate over a copy so elements can be removed from this list
        Iterator it = new ArrayList(this).iterator();
        while (it.hasNext()) {

            try {
                HNetFile hnf = (HNetFile)it.next();
                if (!c.contains(hnf)) {
                    if (super.remove(hnf)) {
                        byteLength -= hnf.getByteLength();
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
        HNetMarshal ohnf = null;

        try {
            // Any HNetMarshal, as add(int, Object) takes: the queue transport puts a file's HNetUrl
            // in its place.
            HNetMarshal hnf = (HNetMarshal)element;

            // A non-HNetMarshal element or a bad index leaves the list unchanged and returns null;
            // otherwise the old element's length is swapped for the new one's.
            ohnf = (HNetMarshal)super.set(index, hnf);

            byteLength -= ohnf.getByteLength();
            byteLength += hnf.getByteLength();
        } catch (Exception e) {
        }

        return ohnf;
    }

    public int getExistingFileCount() {
        int count = 0;

        Iterator it = super.iterator();
        while (it.hasNext()) {
            HNetFile hnf = (HNetFile)it.next();
            // isFile() decides whether an item counts as present.
            if (hnf.isFile()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Removes each item whose isFile() is false and subtracts its length, so a following marshal
     * sends only present files with a matching count.
     */
    public void removeNonExistingFiles() {
        // iterate over a copy so elements can be removed from this list
        Iterator it = new ArrayList(this).iterator();
        while (it.hasNext()) {
            HNetFile hnf = (HNetFile)it.next();
            if (!hnf.isFile()) {
                if (super.remove(hnf)) {
                    byteLength -= hnf.getByteLength();
                }
            }
        }
    }
}
