package com.norvazo.csjlabellib.b;

/**
 * One recorded draw call: its id (from c), what the engine returned, and its arguments.
 */
public final class d {
    public final int id;
    public final int result;
    public final Object[] args;

    public d(int id, int result, Object[] args) {
        this.id = id;
        this.result = result;
        this.args = args;
    }
}
