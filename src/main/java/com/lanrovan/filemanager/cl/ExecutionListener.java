/*
 * Callback that the file tasks invoke once their background work has finished.
 */
package com.lanrovan.filemanager.cl;

public interface ExecutionListener {
    void onExecuted();
}
