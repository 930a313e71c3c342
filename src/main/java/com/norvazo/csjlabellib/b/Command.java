package com.norvazo.csjlabellib.b;

/**
 * One recorded draw call: its id (from CommandId), what the engine returned, and its arguments.
 */
public final class Command {
    public final int id;
    public final int result;
    public final Object[] args;

    public Command(int id, int result, Object[] args) {
        this.id = id;
        this.result = result;
        this.args = args;
    }
}
