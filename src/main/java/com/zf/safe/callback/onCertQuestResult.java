/*
 * Interface callback that every implementer must fill in to receive a status and an error message.
 */
package com.zf.safe.callback;

public interface onCertQuestResult {
    public void onCertQuestResult(int status, String errMsg);
}
