/*
 * Template for commands: execute runs the subclass's doExecute step.
 */
package com.android.hwmirror.steamy.cmd;

public abstract class Command {

    public void execute() {
        doExecute();
    }

    public abstract void doExecute();
}
