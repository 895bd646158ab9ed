/*
 * Runnable with no state that passes TextManager.Companion and the command-sent-timeout hint key
 * to UtilityHelper.dispatchResult.
 */
package app.operate;

import text.StringKey;
import app.text.TextManager;

import app.ui.adapter.UtilityHelper;

public final class CommandTimeoutTask implements Runnable {
    public CommandTimeoutTask() {
    }

    @Override
    public final void run() {
        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.COMMAND_SENT_TIMEOUT_HINT);
    }
}
