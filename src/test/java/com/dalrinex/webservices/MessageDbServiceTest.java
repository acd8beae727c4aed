/*
 * Checks how MessageDbService and MessageRepository keep the chat store. Each message reaches the
 * service through an intent that has been parcelled and read back, and is saved with its buttons,
 * items, recommendations and their details. One test stores two versions of one message id and
 * counts the rows of each kind. The other stores 102 messages and checks that the oldest is gone
 * together with every row that hung from it.
 */
package com.dalrinex.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.dalrinex.SdkInstance;
import com.dalrinex.models.Button;
import com.dalrinex.models.DaoSession;
import com.dalrinex.models.Item;
import com.dalrinex.models.Message;
import com.dalrinex.models.MessageDao;
import com.dalrinex.models.MessageRepository;
import com.dalrinex.models.RecDetail;
import com.dalrinex.models.Recommendation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat store: messages with their buttons, items and recommendations, as the push code saves them. */
@RunWith(RobolectricTestRunner.class)
public class MessageDbServiceTest {

    private Context context;
    private DaoSession session;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkInstance.init(context);
        session = SdkInstance.getInstance(context).getDaoSession();
    }

    @Test
    public void aRepeatedMessageIdUpdatesInsteadOfDuplicating() {
        store(pushed("m1", "first", 1000L));
        store(pushed("m1", "second", 2000L));

        // One pushed message gives 3 buttons (1 of its own plus 1 on each of 2 recommendations), 2
        // items, 2 recommendations and 2 rec details. Having exactly those counts after storing m1
        // twice means the first copy's rows were replaced, not kept beside the second.
        assertEquals(1, session.getMessageDao().count());
        assertEquals(3, session.getButtonDao().count());
        assertEquals(2, session.getItemDao().count());
        assertEquals(2, session.getRecommendationDao().count());
        assertEquals(2, session.getRecDetailDao().count());
        // The text of the second store shows that the row was overwritten.
        assertEquals("second", reload("m1").getMessage());
    }

    @Test
    public void pastTheNewestHundredMessagesOlderMessagesAndTheirRowsGo() {
        // Timestamp 1 is below all 101 later ones (100 to 200), so this is the oldest message.
        Message oldest = pushed("old", "old", 1L);
        store(oldest);
        // These plain messages carry no child rows and go in through the repository directly; with
        // the first one, 102 messages are stored in all.
        for (int i = 0; i < 101; i++) {
            Message m = new Message("n" + i);
            m.setTimeStamp(100L + i);
            MessageRepository.insertOrUpdate(context, m);
        }

        // 102 stored leave 101, and the missing one is the oldest.
        assertEquals(101, session.getMessageDao().count());
        assertFalse(MessageRepository.isMessageExist(context, oldest));
        // Only the oldest message had child rows, so a zero count of each means they were deleted
        // along with it.
        assertEquals(0, session.getRecommendationDao().count());
        assertEquals(0, session.getRecDetailDao().count());
        assertEquals(0, session.getButtonDao().count());
        assertEquals(0, session.getItemDao().count());
    }

    /** Hands the message to MessageDbService as the push code does, parcelled as a real device would. */
    private void store(Message message) {
        Intent intent = new Intent(context, MessageDbService.class);
        intent.putExtra("message", message);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so the intent is read back from the bytes just written; the
        // received copy holds a Message rebuilt from the parcel, not the object passed in.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Robolectric.buildService(MessageDbService.class).create().get().onHandleIntent(received);
    }

    private Message reload(String id) {
        // Clears cached entities so the query returns the stored row, not the instance held since
        // the insert.
        session.clear();
        Message message = session.getMessageDao().queryBuilder().where(MessageDao.Properties.MessageId.eq(id)).unique();
        return message;
    }

    /** A recommendation message built the way the push parsers build one. */
    private static Message pushed(String id, String text, long time) {
        Message message = new Message();
        message.setMessageId(id);
        message.setMessage(text);
        message.setTimeStamp(time);
        message.setIsRecommendation(true);
        message.setMessageType(1);
        message.setListicle("[\"Yes\",\"No\"]");
        message.setButtonList(new ArrayList<>(Arrays.asList(button(id, "Open"))));
        List<Item> items = new ArrayList<>();
        items.add(new Item(null, "Veggie", "2", id));
        items.add(new Item(null, "item", "0", id));
        message.setItemList(items);
        List<Recommendation> recommendations = new ArrayList<>();
        // Two recommendations, each with one detail and one button, give the counts checked above.
        for (int i = 0; i < 2; i++) {
            Recommendation recommendation = new Recommendation();
            recommendation.setMessageId(id);
            recommendation.setRecId(id + i);
            recommendation.setTitle("Hotel " + id + i);
            recommendation.setRecDetailList(new ArrayList<>(Arrays.asList(new RecDetail(null, "price:  " + id + i, id))));
            recommendation.setButtonList(new ArrayList<>(Arrays.asList(button(id, "Book " + id + i))));
            recommendations.add(recommendation);
        }
        message.setRecommendationList(recommendations);
        return message;
    }

    private static Button button(String id, String value) {
        return new Button(null, value, "tap", value, true, null, id, id);
    }
}
