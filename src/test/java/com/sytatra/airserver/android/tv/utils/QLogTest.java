/*
 * These tests check how QLog logs each level under Robolectric, as read back from ShadowLog. After
 * setup, every message is expected with the Android priority of its call and a "[thread name] "
 * prefix. Newlines inside the message become ", ", while those in extra arguments are kept. A
 * throwable is written inline with its cause and a stack trace cut after the first frame in the
 * app's own package. With foundQtLib forced to false, messages go to android Log, and a throwable
 * is passed as the log item's throwable instead.
 */
package com.sytatra.airserver.android.tv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QLogTest {

    /**
     * This is computed when the instance is built, so the exact-message asserts hold only if the
     * test methods run on the thread that constructed this object.
     */
    private final String prefix = "[" + Thread.currentThread().getName() + "] ";

    @Before
    public void loadCore() {
        // Each test needs QLog set up with the Robolectric application before it logs anything.
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    /**
     * If nothing was logged under the tag, the list is empty and get(-1) throws
     * IndexOutOfBoundsException, which fails the test.
     */
    private static ShadowLog.LogItem last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1);
    }

    @Test
    public void messagesGoThroughTheCoreWithTheirLevels() {
        QLog.d("QLogTest", "one");
        assertEquals(Log.DEBUG, last("QLogTest").type);
        // A newline inside the message itself is expected to turn into ", ": "two\nlines" becomes
        // "two, lines".
        QLog.i("QLogTest", "two\nlines");
        assertEquals(Log.INFO, last("QLogTest").type);
        assertEquals(prefix + "two, lines", last("QLogTest").msg);
        // An extra argument is appended straight after the message with no separator, and its
        // newline is kept: "three" + "\nkept" gives "three\nkept".
        QLog.w("QLogTest", "three", new StringBuilder("\nkept"));
        assertEquals(Log.WARN, last("QLogTest").type);
        assertEquals(prefix + "three\nkept", last("QLogTest").msg);
        QLog.e("QLogTest", "four");
        assertEquals(Log.ERROR, last("QLogTest").type);
        assertEquals(prefix + "four", last("QLogTest").msg);
    }

    @Test
    public void aThrowablesTraceIsCutAfterTheFirstOfTheAppsOwnFrames() {
        Throwable t = new IllegalStateException("bad", new RuntimeException("root"));
        // Only the second frame lies in the app's package, so the logged trace should keep
        // Foreign.call and Own.run and drop the Thread.run after them.
        t.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("java.util.Foreign", "call", "Foreign.java", 1),
                new StackTraceElement("com.sytatra.airserver.android.tv.Own", "run", "Own.java", 2),
                new StackTraceElement("java.lang.Thread", "run", "Thread.java", 3)});
        QLog.e("QLogTest", "failed", t);
        String msg = last("QLogTest").msg;
        // Expected layout: message, a space, "class: message", then ", caused by: " with the
        // cause, then ", stackTrace: " with the frames.
        assertTrue(msg.startsWith(prefix + "failed java.lang.IllegalStateException: bad, caused by: java.lang.RuntimeException: root, stackTrace: "));
        assertTrue(msg.contains("Foreign.call") && msg.contains("Own.run"));
        assertFalse(msg.contains("Thread.run"));
    }

    @Test
    public void withoutTheCoreMessagesGoToAndroidLog() {
        // Pretends the core library is absent; the finally block sets the field back to true (not
        // to its earlier value) so later tests still log through the core.
        ReflectionHelpers.setStaticField(QLog.class, "foundQtLib", false);
        try {
            QLog.w("QLogTest", "warned");
            assertEquals(Log.WARN, last("QLogTest").type);
            assertEquals(prefix + "warned", last("QLogTest").msg);
            Throwable t = new RuntimeException("x");
            QLog.e("QLogTest", "raw", t);
            // On this path a throwable call logs the bare message with no thread prefix and hands
            // the throwable itself to Log, unlike the w call above.
            assertEquals("raw", last("QLogTest").msg);
            assertEquals(t, last("QLogTest").throwable);
        } finally {
            ReflectionHelpers.setStaticField(QLog.class, "foundQtLib", true);
        }
    }
}
