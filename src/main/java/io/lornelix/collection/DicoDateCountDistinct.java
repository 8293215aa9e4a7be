/*
 * The DATE_CD variant of the legacy date dictionary, with an extra `listGlobal` int array created
 * at capacity 32 by both constructors. `copy` and `doCopy` keep `listGlobal` in step with the
 * copied contents.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

public class DicoDateCountDistinct extends DicoDateLegacy implements AbstractCountDistinctDico {

    public DicoDateCountDistinct() {
        super(16);
        listGlobal = new ArrayInt().init(32);
    }

    public DicoDateCountDistinct(int size, boolean allowResize) {
        super(size);
        listGlobal = new ArrayInt().init(32);
    }

    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.DATE_CD;
    }

    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        // Clones `listGlobal` from a source of the same type; otherwise it allocates one slot per
        // element of the source dictionary.
        if (aDico instanceof DicoDateCountDistinct)
            listGlobal = ((DicoDateCountDistinct)aDico).listGlobal.clone();
        else {
            int size = (int) aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }
    
    @Override
    public AbstractDico doCopy()
    {
        DicoDateCountDistinct result = new DicoDateCountDistinct();
        result.copy(this);
    	return result;
    }

}
