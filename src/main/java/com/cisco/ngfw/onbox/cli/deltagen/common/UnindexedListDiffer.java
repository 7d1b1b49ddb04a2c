package com.cisco.ngfw.onbox.cli.deltagen.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an old and new list into a sequence of insert and delete actions applied without
 * positional indexes.
 */
public class UnindexedListDiffer<E> 
{
    public static class DiffActionEntry<E> 
    {
        private E value;
        private boolean negateAction = false;  // do we insert or delete this value, false: insert, true: delete
        private boolean negateLine = false;    // do we negate this line in case of a delete action
        
        public DiffActionEntry(E value, boolean negateAction, boolean negateLine) {
            this.value = value;
            this.negateAction = negateAction;
            this.negateLine = negateLine;
        }
        
        public E getValue() {
            return value;
        }
        public boolean isNegateAction() {
            return negateAction;
        }
        public boolean isNegateLine() {
            return negateLine;
        }
        
    };
    
    private List<E> oldList;
    private List<E> newList;
    
    public UnindexedListDiffer(List<E> oldList, List<E> newList) 
    {
        this.oldList = oldList;
        this.newList = newList;
    }
    
    public List<DiffActionEntry<E>> diffLists() 
    {
        /*
         *  Handle various use cases of diff
         */
        List<DiffActionEntry<E>> actionEntries = null;

        // Raw arrays are passed, so the element type is not checked by the compiler here.
        LCSDiffer<E> differ = new LCSDiffer<E>((E[]) oldList.toArray(), (E[]) newList.toArray());
        DiffEntry<E> diffEntries[] = differ.generateDiff();
        
        // break the diff entries into delete and insert elements
        List<DiffEntry<E>> deleteEntries = new ArrayList<DiffEntry<E>>(diffEntries.length);
        List<DiffEntry<E>> insertEntries = new ArrayList<DiffEntry<E>>(diffEntries.length);
        List<DiffEntry<E>> sameEntries = new ArrayList<DiffEntry<E>>(diffEntries.length);
        
        for (DiffEntry<E> entry : diffEntries) 
        {
            if (entry.getAction() == DiffEntry.DiffAction.DELETE) 
            {
                deleteEntries.add(entry);
            }
            else if (entry.getAction() == DiffEntry.DiffAction.INSERT) 
            {
                insertEntries.add(entry);
            } 
            else 
            {
                sameEntries.add(entry);
            }
        }

        // Pure deletions: emitted last-to-first so later lines go before earlier ones, each
        // negated.
        if (insertEntries.isEmpty()) 
        {
            // delete some lines, delete them in reverse order and negate actions
            actionEntries = new ArrayList<DiffActionEntry<E>>();
            for (int i = deleteEntries.size() - 1; i >= 0; i--) 
            {
                DiffEntry<E> e = deleteEntries.get(i);
                actionEntries.add(new DiffActionEntry<E>(e.getValue(), true, true));
            }
        }
        else if (deleteEntries.isEmpty()) 
        {
            // insert some lines, all insert should be done at the end
            boolean isAllAppend = true;
            for (DiffEntry<E> e : insertEntries) 
            {
                // An insert whose new-array index falls inside the old length lands in the middle,
                // which cannot be done without indexes, so it falls through to the full rewrite.
                if (e.getIndexInNewArray() < oldList.size()) 
                {
                    isAllAppend = false;
                    break;
                }
            }


            if (isAllAppend) 
            {
                actionEntries = new ArrayList<DiffActionEntry<E>>();
                for (DiffEntry<E> e : insertEntries) 
                {
                    actionEntries.add(new DiffActionEntry<E>(e.getValue(), false, false));
                }
            }
        }

        if (actionEntries != null) 
        {
            // we are done, return the result directly 
            return actionEntries;
        }
        
        /*
         *  Handle the common discrepancy case. We delete the lines from old list in the reverse
         *  order and insert all the lines from the new list.
         */
        actionEntries = new ArrayList<DiffActionEntry<E>>();
        
        // delete all the lines from old list except the first one

        // delete in reverse order and negate actions
        for (int i = oldList.size() - 1; i > 0; i--) 
        {
            actionEntries.add(new DiffActionEntry<E>(oldList.get(i), true, true));
        }
        
        // handle the first line, depending on whether it matches with new list's first line
        if (!oldList.get(0).equals(newList.get(0))) 
        {
            actionEntries.add(new DiffActionEntry<E>(newList.get(0), false, false));
            actionEntries.add(new DiffActionEntry<E>(oldList.get(0), true, false));
        }
        
        // insert all lines from the new list except the first line
        for (int i = 1; i < newList.size(); i++) 
        {
            actionEntries.add(new DiffActionEntry<E>(newList.get(i), false, false));
        }

        return actionEntries;
    }
    
}
