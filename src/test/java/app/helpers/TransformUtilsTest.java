package app.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformUtilsTest {
    @Test
    public void lastCodeMapsToTheLastIndex() {
        // Code 16 (TD2), the last of the sixteen, is index 15, not code 3's index 2.
        assertEquals(15, TransformUtils.toIndex(16));
        assertEquals(15, TransformUtils.mapToIndex(16));
    }
}
