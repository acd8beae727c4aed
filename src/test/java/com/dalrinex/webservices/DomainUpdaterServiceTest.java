package com.dalrinex.webservices;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.dalrinex.SdkInstance;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.DaoSession;
import com.dalrinex.models.Domain;
import com.dalrinex.models.DomainsRepository;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainUpdaterServiceTest {
    private static final StandInServer server = TestServer.get();

    @Test
    public void theMerchantsDomainsAndSuggestionsAreStoredOnceOnEachUpdate() {
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        Context context = RuntimeEnvironment.getApplication();
        SdkInstance.init(context);
        Intent intent = new Intent(context, DomainUpdaterService.class).putExtra("data", "{\"merchantId\":\"" + ServerState.ACCESS_KEY + "\"}");
        DomainUpdaterService service = Robolectric.buildService(DomainUpdaterService.class).create().get();
        service.onHandleIntent(intent);
        // The second identical run is what the count checks below are about.
        service.onHandleIntent(intent);

        DaoSession session = SdkInstance.getInstance(context).getDaoSession();
        // Drops cached entities so the reads below come from the stored rows.
        session.clear();
        List<Domain> domains = DomainsRepository.getAllDomains(context);
        // These counts are one update's worth; after two runs they stay the same only if the
        // second run replaced rather than appended.
        assertEquals(4, domains.size());
        Domain cab = session.getDomainDao().load("d1");
        assertEquals("Cab", cab.getName());
        assertEquals("Track my ride", cab.getSuggestionList().get(1).getSuggestion());
        assertEquals(8, session.getSuggestionDao().count());
    }
}
