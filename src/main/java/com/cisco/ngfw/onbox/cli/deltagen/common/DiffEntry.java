package com.cisco.ngfw.onbox.cli.deltagen.common;

/**
 * Represents a single entry of a "diff result" between two arrays,
 * cross-referencing an element in the old array and the new array.
 */
public class DiffEntry<E> {
    /**
     * Referenced element value.
     */
    protected E value;

    /**
     * Cross reference the element's index in the OLD list
     */
    protected int indexInOldArray;

    /**
     * Cross reference the element's index in the NEW list
     */
    protected int indexInNewArray;

    /**
     * Represents what kind of action is performed to this entry to turn the old list into the new list.
     */
    public static enum DiffAction {
        SAME,
        DELETE,
        INSERT
    }

    /**
     * @see #getAction()
     */
    protected DiffAction action = null;

    public DiffEntry(E value, int indexInOldArray, int indexInNewArray, DiffAction action) {
        this.value = value;

        this.indexInOldArray = indexInOldArray;
        this.indexInNewArray = indexInNewArray;

        this.action = action;
    }

    public E getValue() {
        return value;
    }

    public int getIndexInOldArray() {
        return indexInOldArray;
    }

    public int getIndexInNewArray() {
        return indexInNewArray;
    }

    public DiffAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        // The +1 leaves room for the "-" in -1, the index given to INSERT or DELETE entries, e.g.
        // old 12, new 3 gives width 2 and "[+:-1: 3]".
        int len = Math.max(("" + indexInOldArray).length(), ("" + indexInNewArray).length() + 1); // the +1 leaves room for a "-" sign

        return getDisplayString(len);
    }

    /**
     * A toString() that uses a fixed-length index string for OLD and NEW.
     */
    public String getDisplayString(int indexLen) {
        StringBuilder sb = new StringBuilder();

        String format = "%" + indexLen + "d" + ":" + "%" + indexLen + "d";
        // SAME gives a blank, INSERT gives "+", and anything else, including a null action, gives
        // "-".
        String actionSign = action == DiffAction.SAME ? " " : action == DiffAction.INSERT ? "+" : "-";

        sb.append("[").append(actionSign).append(":");
        sb.append(String.format(format, indexInOldArray, indexInNewArray));
        sb.append("]");

        // A null value throws here.
        sb.append(value.toString());

        return sb.toString();
    }
}
