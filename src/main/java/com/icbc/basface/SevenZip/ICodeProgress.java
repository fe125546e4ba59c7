/*
 * Callback receiving the current input and output sizes of a coding operation.
 */
package com.icbc.basface.SevenZip;

public interface ICodeProgress {
    void SetProgress(long inSize, long outSize);
};
