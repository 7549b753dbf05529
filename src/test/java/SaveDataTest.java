/*
 * Checks SaveData. Joined fields split back on "#". split trims outer spaces and keeps empty
 * fields. A never-written store loads as "0", and a later save replaces an earlier one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void joinedFieldsSplitBackAndEmptyFieldsAreKept() {
        assertArrayEquals(new String[]{"1", "2", "-3", "40", "5"},
                SaveData.split(SaveData.joinFields(1, 2, -3, 40, 5), "#"));
        assertArrayEquals(new String[]{"1", "", "2"}, SaveData.split(" 1##2 ", "#"));
    }

    @Test
    public void loadGivesZeroForAnEmptyStoreAndTheLastSaveAfterwards() throws Exception {
        GameHost.start();
        assertEquals("0", SaveData.load("empty"));
        SaveData.save("twice", "1#0#50#0#0");
        SaveData.save("twice", "2#1#70#3#4");
        assertEquals("2#1#70#3#4", SaveData.load("twice"));
    }
}
