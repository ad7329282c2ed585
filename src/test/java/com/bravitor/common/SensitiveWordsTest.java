/*
 * Checks the code checkSensitiveWords passes to its callback: 1 for text that holds a listed word,
 * 0 for clean text, and -1 for blank or over-long text. StubAdmin is reset before each test.
 */
package com.bravitor.common;

import static org.junit.Assert.assertEquals;

import com.sum.wsdk.StubAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The sensitive-word check through YdSdk against the stand-in's word list. */
@RunWith(RobolectricTestRunner.class)
public class SensitiveWordsTest {

    @Before
    public void setUp() {
        StubAdmin.reset();
    }

    private int check(String text) {
        // Integer.MIN_VALUE means no answer yet, because every real result (-1, 0 or 1) is
        // different from it.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        YdSdk.getInstance().checkSensitiveWords("10001", "stub-open-key-10001", text, (code, msg) -> result.set(code));
        StubAdmin.waitFor("word check", () -> result.get() != Integer.MIN_VALUE);
        return result.get();
    }

    @Test
    public void listedWordCleanTextAndBadLengths() {
        assertEquals(1, check("他在用外挂"));
        assertEquals(0, check("今天天气很好"));
        assertEquals(-1, check(" "));
        // A text of 301 characters is refused with -1, just like the blank one.
        assertEquals(-1, check("a".repeat(301)));
    }
}
