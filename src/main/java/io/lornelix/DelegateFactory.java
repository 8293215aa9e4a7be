/*
 * Process-wide, replaceable factory for Delegate objects: getInstance returns the holder's current
 * instance, a plain DelegateFactory at first, and setInstance replaces it.
 */
package io.lornelix;

public class DelegateFactory {


    protected DelegateFactory() {
    }

    public Delegate createDelegate() {
        return new Delegate();
    }

    public static DelegateFactory getInstance() {
        return DelegateFactoryHolder.INSTANCE;
    }

    public static void setInstance(DelegateFactory df) {
        DelegateFactoryHolder.INSTANCE = df;
    }

    private static class DelegateFactoryHolder {
        private static DelegateFactory INSTANCE = new DelegateFactory();
    }
}
