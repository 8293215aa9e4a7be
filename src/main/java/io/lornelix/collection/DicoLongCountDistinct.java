/*
 * A long dictionary from DicoLongLegacy, reported as LONG_CD, that also keeps listGlobal, an
 * ArrayInt started at 32 slots by both constructors. copy brings over the parent's data and then
 * listGlobal. doCopy creates a new instance and fills it through copy.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/**
 * Wrap every action on a dictionary to be only long adapted
 */
public class DicoLongCountDistinct extends DicoLongLegacy implements AbstractCountDistinctDico {


    public DicoLongCountDistinct() {
        super(16);
        listGlobal = new ArrayInt().init(32);
    }

    public DicoLongCountDistinct(int size, boolean allowResize) {
        super(size);
        listGlobal = new ArrayInt().init(32);
    }

    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.LONG_CD;
    }

    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        if(aDico instanceof DicoLongCountDistinct) {
            listGlobal = ((DicoLongCountDistinct) aDico).listGlobal.clone();
        } else {
            // When the source is not this class, listGlobal is rebuilt from scratch, with the
            // source's total element count, cast to int, as both capacity and size.
            int size = (int)aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }

    @Override
    public AbstractDico doCopy() {
        DicoLongCountDistinct result = new DicoLongCountDistinct();
        result.copy(this);
        return result;
    }

}
