/*
 * An integer dictionary from DicoIntegerLegacy, reported as INT_CD, that also keeps listGlobal, an
 * ArrayInt whose starting capacity is 32 in both constructors. copy brings over the parent's data
 * and then listGlobal. doCopy fills a new instance through copy.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;

/**
 * Wrap every action on a dictionary to be only integer adapted
 */
public class DicoIntegerCountDistinct extends DicoIntegerLegacy implements AbstractCountDistinctDico {



    public DicoIntegerCountDistinct() {
        super(16);
        listGlobal = new ArrayInt().init(32);
    }

    public DicoIntegerCountDistinct(int size, boolean allowResize) {
        super(size);
        listGlobal = new ArrayInt().init(32);
    }

    @Override
    public Dictionary.Type getType() {
        return Dictionary.Type.INT_CD;
    }

    @Override
    public void copy(AbstractDico aDico) {
        super.copy(aDico);
        if(aDico instanceof DicoIntegerCountDistinct) {
            listGlobal = ((DicoIntegerCountDistinct) aDico).listGlobal.clone();
        } else {
            // A source of another class has no listGlobal to clone. A new one is allocated with
            // the source's total element count, cast to int, as its capacity and size.
            int size = (int)aDico.getTotalElementCount();
            listGlobal = new ArrayInt().init(size);
            listGlobal.setSize(size);
        }
    }

    @Override
    public AbstractDico doCopy() {
        DicoIntegerCountDistinct result = new DicoIntegerCountDistinct();
        result.copy(this);
        return result;
    }

}
