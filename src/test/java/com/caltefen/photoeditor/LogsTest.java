/*
 * Checks the events the Logs singleton reports under the "Analitycs" log tag, read back through
 * Robolectric's ShadowLog: a tool pick, a tool instance pick, its apply and a rating each give one
 * line, and the push dialog event gives none.
 */
package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void withoutATrackerEventsGoToLogcatAndAppliedRepeatsTheLastSelection() {
        // Clears earlier log lines so only this test's messages are compared.
        ShadowLog.clear();
        Logs logs = Logs.getInstance();

        logs.toolSelected(Logs.TOOL_FILTERS);
        logs.toolInstanceSelected(Logs.TOOL_FRAMES, "frame7");
        // Takes no arguments, yet its line names "frame7" and Frames, which come from the
        // selection just before it.
        logs.toolInstanceApplied();
        logs.framePushDialog(true, "offer");
        logs.appRated(5);

        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analitycs")) {
            messages.add(item.msg);
        }
        assertEquals(Arrays.asList("Filters tool selected", "frame7 tool instance of Frames selected",
                "frame7 tool instance of Frames applied", "App rated as 5 stars"), messages);
    }
}
