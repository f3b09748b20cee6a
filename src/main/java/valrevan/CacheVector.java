package valrevan;

import java.util.Vector;

/** <p>Implementation of Vector. <p> Provides a Vector that
    won't have the same object more than once.
*/

class CacheVector extends Vector {
    
    /** Inserts the specified object as a component in this vector at
	the specified index. 
	@param obj the component to insert
	@param index where in the vector to insert
    */
    public synchronized void insertElementAt(Object obj, int index) {
	// contains compares with equals, so an equal object already present is skipped silently and
	// the index is ignored.
	if (!this.contains(obj)) 
	    super.insertElementAt(obj,index);
    }
    
    // this is supposedly obsolete, replaced by add
    
    public synchronized void addElement(Object obj) {
	if (!this.contains(obj))
	    super.addElement(obj);
    }
    
    
    public void add(int index, Object obj) {
	if (!this.contains(obj))
	    super.add(index, obj);
    }
    
    /**
     * Returns true even when a duplicate was skipped, so callers cannot tell it from an insert.
     */
    public synchronized boolean add(Object obj) {
	if (!this.contains(obj))
	    return super.add(obj);
	    else return true;
    }
    
}
