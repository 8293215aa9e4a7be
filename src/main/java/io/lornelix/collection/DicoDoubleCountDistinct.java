/*
 * A double dictionary from DicoDoubleLegacy, reported as DOUBLE_CD, that also holds listGlobal, an
 * ArrayInt that both constructors start with 32 slots. copy takes the parent's data first, then
 * listGlobal. doCopy builds a fresh instance and fills it through copy.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/**
 * Wrap every action on a dictionary to be only double adapted
 */
public class DicoDoubleCountDistinct extends DicoDoubleLegacy implements AbstractCountDistinctDico {


    public DicoDoubleCountDistinct() {
        super(16);
        listGlobal = new ArrayInt().init(32);
    }

    public DicoDoubleCountDistinct(int size, boolean allowResize) {
        super(size);
        listGlobal = new ArrayInt().init(32);
    }

    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.DOUBLE_CD;
    }

    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        if(aDico instanceof DicoDoubleCountDistinct) {
            listGlobal = ((DicoDoubleCountDistinct) aDico).listGlobal.clone();
        } else {
            // Any other source has no listGlobal, so one is made with the source's total element
            // count as both capacity and size. That long count is cast to int.
            int size = (int)aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }

    @Override
    public AbstractDico doCopy() {
        DicoDoubleCountDistinct result = new DicoDoubleCountDistinct();
        result.copy(this);
        return result;
    }
}
