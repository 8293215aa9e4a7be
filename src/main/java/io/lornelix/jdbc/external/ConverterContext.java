package io.lornelix.jdbc.external;

import io.lornelix.tree.Tree;

/**
 * Mutable state shared while converting one tree: current clause, boolean-context flag and root.
 * Starts in SELECT with the flag off.
 */
public class ConverterContext {
    public enum State {
        SELECT,
        WHERE,
        GROUP,
        ORDER;
    }

    // signal we are inside a boolean context.
    // AND, OR, NOT and comparison
    // this means the next boolean encountered must
    // be executed 'as is'.
    // ie :
    // a is_null
    // b is_null
    // AND <--- we want to execute a is_null AND b is_null so we leave both
    // propagate 'inBooleanContext'.
    private boolean insideBooleanContext = false;
    private State state = State.SELECT;
    // keep the root around for various optimization
    protected Tree root;

    public Tree getRoot() {
        return root;
    }

    public void setRoot(Tree root) {
        this.root = root;
    }

    /**
     * True only in WHERE; GROUP and ORDER return false.
     */
    public boolean isWhere() {
        return state == State.WHERE;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean insideBooleanContext() {
        return insideBooleanContext;
    }

    public void setInsideBooleanContext(boolean insideBooleanContext) {
        this.insideBooleanContext = insideBooleanContext;
    }
}
