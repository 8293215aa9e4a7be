/*
 * A byte-string dictionary tagged BYTE_CD that carries an extra int array, `listGlobal`, alongside
 * the words. `init`, `copy` and memory accounting extend the parent's versions so that
 * `listGlobal` is allocated, carried over and counted too.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;
import io.lornelix.memory.Memory;

public class DicoCountDistinct extends Dico implements AbstractCountDistinctDico {
    
    public DicoCountDistinct() {
        super(MIN_SIZE, true);
    }

    public DicoCountDistinct(int size, boolean allowResize) {
        super(size, allowResize);
    }
    
    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.BYTE_CD;
    }
    
    @Override
    public void init(int size, boolean allowResize){
        super.init(size, allowResize);
        listGlobal = new ArrayInt().init(32);
    }
    
    @Override
    public long getMemorySize() {
        return super.getMemorySize() + Memory.getSize(listGlobal);
    }
    
    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        // When the source is the same type, its `listGlobal` is cloned. For any other dictionary,
        // a fresh array is sized to the source's total element count, so one slot exists per
        // element.
        if (aDico instanceof DicoCountDistinct)
            listGlobal = ((DicoCountDistinct)aDico).listGlobal.clone();
        else {
            // The element count is narrowed to int here.
            int size = (int) aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }
    
    @Override
    public AbstractDico doCopy()
    {
        DicoCountDistinct result = new DicoCountDistinct();
        result.copy(this);
    	return result;
    }
}
