/*
 * A timestamp dictionary from DicoTimestampLegacy, reported as TIMESTAMP_CD, that also carries
 * listGlobal, an ArrayInt begun at 32 slots in both constructors. copy first takes the parent's
 * data and then sets listGlobal. doCopy makes a new instance and fills it through copy.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/**
 * Wrap every action on a dictionary to be only timestamp adapted
 */
public class DicoTimestampCountDistinct extends DicoTimestampLegacy implements AbstractCountDistinctDico {



    public DicoTimestampCountDistinct() {
        super(16);
        listGlobal = new ArrayInt().init(32);
    }

    public DicoTimestampCountDistinct(int size, boolean allowResize) {
        super(size);
        listGlobal = new ArrayInt().init(32);
    }

    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.TIMESTAMP_CD;
    }

    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        if(aDico instanceof DicoTimestampCountDistinct) {
            listGlobal = ((DicoTimestampCountDistinct) aDico).listGlobal.clone();
        } else {
            // For a source of any other class, a fresh listGlobal is made whose capacity and size
            // both equal the source's total element count, cast to int.
            int size = (int)aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }

    @Override
    public AbstractDico doCopy() {
        DicoTimestampCountDistinct result = new DicoTimestampCountDistinct();
        result.copy(this);
        return result;
    }

}
