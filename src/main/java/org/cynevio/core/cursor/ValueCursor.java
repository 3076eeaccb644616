package org.cynevio.core.cursor;

import org.cynevio.core.AbstractCursor;
import org.cynevio.core.Element;
import org.cynevio.core.value.Value;

/**
 * Cursor that steps through the elements of a list value, collecting
 * the visited elements into a list obtained from its provider.
 */
final class ValueCursor extends AbstractCursor{
    private static final long serialVersionUID = -696429282095170887L;

    private ValueProvider parent;
    private ValueList sink;
    private Value source;
    private int index;

    ValueCursor(ValueProvider parent, Element element, Value source){
        super(element, source);
        this.parent = parent;
    }
    
    void start(){
        Value source = (Value) getSource();
        this.index = 0;
        this.source = source;

        if (source instanceof ValueList){
            ValueList list = (ValueList) source;
            // An empty list leaves the element given to the constructor in place.
            if (list.length() > 0){
                setElement((Element) list.get(0, null));
            }
        }
        // Every start takes a fresh list, dropping values collected before.
        this.sink = parent.createList();
    }
    
    @Override
    protected Object advance(boolean retrieve){
        Value   source = this.source;
        ValueList sink = this.sink;

        if (source instanceof ValueList){
            ValueList list = (ValueList) source;
            int index = this.index;
            
            if (retrieve && index < list.length()){
                Value a = list.get(index, null);
                sink.add(a);
            }
            /*
             *  Advance cursor to next index (if exists) and
             *  return null; the sink is only returned once the
             *  source list is exhausted.
             */

            ++index;
            if (index < list.length()){
                this.index = index;
                Value value = list.get(index, null);
                setElement((Element) value);
                // Only the local is cleared, so null tells the caller more elements remain while
                // this.sink keeps collecting.
                sink = null;
            }
        }
        else if (retrieve){
            sink.add(source);
        }
        return sink;
    }
}
