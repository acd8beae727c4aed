package com.dalrinex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkInstance.init(context);
    }

    @Test
    public void notificationsAreListedNewestFirstUpdatedAndCleared() {
        for (long id = 1; id <= 3; id++) {
            Notification notification = new Notification();
            notification.setId(id);
            notification.setTitle("n" + id);
            notification.setIsRead(false);
            NotificationRepository.insertOrUpdate(context, notification);
        }
        NotificationRepository.updateActionAndReadStatus(context, 2L);

        List<Notification> all = NotificationRepository.getAllNotifications(context);
        assertEquals(Arrays.asList("n3", "n2", "n1"), Arrays.asList(all.get(0).getTitle(), all.get(1).getTitle(), all.get(2).getTitle()));
        assertTrue(all.get(1).getActionTaken() && all.get(1).getIsRead());
        assertEquals(3, NotificationRepository.getNotificationCount(context));

        NotificationRepository.deleteAllNotification(context);
        assertTrue(NotificationRepository.getAllNotifications(context).isEmpty());
    }

    /** MerchantDetailsTask's calls: clear, then each domain with its suggestions, none when it has no defaultSuggestions. */
    @Test
    public void domainsAreReplacedWithTheirSuggestions() {
        Domain old = domain("1", "Old", "Old one");
        DomainsRepository.insertOrUpdate(context, old);
        DomainsRepository.insertAllSuggestions(context, old.getSuggestionList());
        DomainsRepository.deleteAll(context);
        Domain cab = domain("1", "Cab", "Book a cab", "Call a taxi");
        Domain food = domain("2", "Food");
        food.setSuggestionList(null);
        for (Domain domain : Arrays.asList(cab, food)) {
            DomainsRepository.insertOrUpdate(context, domain);
            DomainsRepository.insertAllSuggestions(context, domain.getSuggestionList());
        }

        DaoSession session = SdkInstance.getInstance(context).getDaoSession();
        session.clear();
        assertEquals(2, DomainsRepository.getAllDomains(context).size());
        assertEquals("Cab", session.getDomainDao().load("1").getName());
        assertEquals(2, session.getDomainDao().load("1").getSuggestionList().size());
        assertTrue(session.getDomainDao().load("2").getSuggestionList().isEmpty());
    }

    /** The listicle JSON: text entries are listicles and multi-select options, object entries quick replies. */
    @Test
    public void theListicleGivesListiclesOptionsAndQuickReplies() {
        Message message = new Message("m");
        message.setListicle("[\"Cab\",\"Food\",{\"value\":\"Later\",\"action\":\"tap\",\"meta\":\"later\"}]");
        assertEquals(Arrays.asList("Cab", "Food"), message.getListicles());
        assertFalse(message.getListicleSingleLine());
        assertEquals(2, message.getListicleCount().intValue());
        message.getMultiSelectList().get(1).setSelected(true);
        assertTrue(message.getMultiSelectList().get(1).isSelected());
        QuickReply reply = message.getQuickReply().get(0);
        assertEquals(Arrays.asList("Later", "tap", "later"), Arrays.asList(reply.getValue(), reply.getAction(), reply.getMeta()));

        message.setListicle("Flights to Goa this weekend, Hotels");
        assertEquals(Arrays.asList("Flights to Goa this weekend", "Hotels"), message.getListicles());
        assertTrue(message.getListicleSingleLine());
        assertTrue(message.getQuickReply().isEmpty());
    }

    private static Domain domain(String id, String name, String... suggestions) {
        Domain domain = new Domain(id, name, null);
        List<Suggestion> list = new ArrayList<>();
        for (String s : suggestions) {
            list.add(new Suggestion(s, id));
        }
        domain.setSuggestionList(list);
        return domain;
    }
}
