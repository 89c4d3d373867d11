/*
 * getSubscriptions should turn the answer's subscriptions array into list entities in order,
 * keeping id, name as title, and the selected flag, and should return null when the answer has no
 * subscriptions array.
 */
package com.prisalor.messages;

import com.prisalor.AppTestCase;
import com.prisalor.common.entities.CommonListEntity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BZMessageParserTest extends AppTestCase {

    @Test
    public void subscriptionsKeepTheirChoiceAndNoListIsNull() {
        // The selected flag comes once as boolean true and once as the string "0"; the second must
        // read as not selected.
        List<CommonListEntity> list = BZMessageParser.getInstance().getSubscriptions("{\"subscriptions\":["
                + "{\"id\":\"1\",\"name\":\"News\",\"selected\":true},{\"id\":\"3\",\"name\":\"Events\",\"selected\":\"0\"}],\"background\":\"\"}");
        assertEquals(2, list.size());
        assertEquals("News", list.get(0).getTitle());
        assertTrue(list.get(0).isSelected());
        assertEquals("3", list.get(1).getId());
        assertFalse(list.get(1).isSelected());

        // An error answer with no subscriptions array gives null, not an empty list.
        assertNull(BZMessageParser.getInstance().getSubscriptions("{\"error\":\"no such tab\"}"));
    }
}
