/*
 * Tests the address list screen, the new-address map form and SaveAddressTask against the shared
 * test server. setUp resets the SDK preferences, points the SDK base URL at the server and gives a
 * fixed user exactly one saved Home address. It also stores that user's id and makes every
 * Geocoder return one fixed place. Each test opens a screen, lets the main looper run until server
 * data arrives, acts through the views and checks the result intent or the server's stored
 * addresses. Server state is read and changed only while holding the state object's monitor.
 */
package com.dalrinex.activities;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrinex.R;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Address;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.webservices.SaveAddressTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The address list and the new-address map form, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressScreensTest.AnyGeocoder.class)
public class AddressScreensTest {
    /** Robolectric's geocoder answers per instance; the screens make their own, so every one gives this. */
    @Implements(Geocoder.class)
    public static class AnyGeocoder {
        /**
         * Static, so every Geocoder the screens create shares it. setUp overwrites it before each
         * test, so a test that changes it affects only itself.
         */
        static List<android.location.Address> answer;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the coordinates and the limit and returns the list as it is, including an
            // empty one.
            return answer;
        }
    }

    private static final String USER = "address-user";
    private StandInServer server;
    private ServerState.User user;

    @Before
    public void setUp() {
        // Runs first so both preference singletons are bound to this test's application before the
        // user id is written below.
        TestProcess.reset();
        server = TestServer.get();
        // The same server lives for the whole run, so this sets the same base URL in every test.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        // The user is created only on the first test and reused afterwards. Clearing its addresses
        // makes every test start from the one Home entry.
        synchronized (server.state()) {
            user = server.state().usersById.get(USER);
            if (user == null) user = server.state().addUser(USER, "9000000002", "Asha", "asha@example.com", ServerState.ACCESS_KEY);
            user.addresses.clear();
            JsonObject home = new JsonObject();
            home.addProperty("addressLine1", "4 Hill View");
            home.addProperty("addressLine2", "MG Road");
            home.addProperty("city", "Pune");
            home.addProperty("tag", "Home");
            home.addProperty("userId", USER);
            user.addresses.add(home);
        }
        // The screens read the current user's id from preferences under this key.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putString("niki-sdk-user-id", USER);
        android.location.Address found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "21 Brigade Road");
        found.setLocality("Bangalore");
        found.setAdminArea("Karnataka");
        found.setPostalCode("560025");
        AnyGeocoder.answer = Collections.singletonList(found);
    }

    private NikiAddressActivity addressList() throws Exception {
        final NikiAddressActivity a = Robolectric.buildActivity(NikiAddressActivity.class).setup().get();
        final ListView list = a.findViewById(R.id.addressList);
        // One row is the form header, so more than one row means the server's addresses have
        // arrived.
        waitFor(() -> list.getCount() > 1);
        return a;
    }

    @Test
    public void aSavedAddressIsListedSelectedAndReturned() throws Exception {
        NikiAddressActivity a = addressList();
        ListView list = a.findViewById(R.id.addressList);
        assertEquals(2, list.getCount()); // the form header and the saved address
        // Makes the ListView create its row views, so getChildAt(1) is the saved address rather
        // than null.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.addressSeectedChk).performClick();
        a.findViewById(R.id.btnSaveAndContinue).performClick();

        assertTrue(a.isFinishing());
        Address back = new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra("address"), Address.class);
        assertEquals("4 Hill View", back.getAddressLine1());
    }

    @Test
    public void aTypedAddressIsSavedOnTheServerAndReturned() throws Exception {
        NikiAddressActivity a = addressList();
        ((EditText) a.findViewById(R.id.addressLine1)).setText("7 Lake Side");
        ((EditText) a.findViewById(R.id.addressLine2)).setText("Koramangala");
        // Choosing the custom tag is what lets the typed tag name be used.
        a.findViewById(R.id.addressTagOthers).performClick();
        ((EditText) a.findViewById(R.id.tagName)).setText("Gym");
        a.findViewById(R.id.btnSaveAndContinue).performClick();

        Address back = new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra("address"), Address.class);
        assertEquals("Gym", back.getTag());
        // The location comes from the geocoder's answer, not from anything typed.
        assertEquals("21 Brigade Road", back.getLocation());
        // The result intent is set before the server has the address, so the test waits for the
        // second entry. Index 1 is read because setUp left exactly one address before it.
        waitFor(() -> user.addresses.size() == 2);
        synchronized (server.state()) {
            assertEquals("7 Lake Side", user.addresses.get(1).get("addressLine1").getAsString());
            assertEquals("Gym", user.addresses.get(1).get("tag").getAsString());
        }
    }

    @Test
    public void whereTheGeocoderFindsNothingATypedLocationIsReturned() throws Exception {
        // With no geocoder answer there is no derived location, so the typed text is what comes
        // back.
        AnyGeocoder.answer = Collections.emptyList();
        NikiAddressActivity a = addressList();
        ((EditText) a.findViewById(R.id.location)).setText("Near the bus stand");
        ((EditText) a.findViewById(R.id.addressLine1)).setText("7 Lake Side");
        ((EditText) a.findViewById(R.id.addressLine2)).setText("Koramangala");
        a.findViewById(R.id.btnSaveAndContinue).performClick();

        Address back = new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra("address"), Address.class);
        assertEquals("Near the bus stand", back.getLocation());
    }

    @Test
    public void aSavedAddressIsReportedOnTheMainThread() throws Exception {
        Address gym = new Address();
        gym.setAddressLine1("9 Park Street");
        gym.setTag("Gym");
        gym.setUserId(USER);
        AtomicReference<String> answer = new AtomicReference<>();
        // The task is run directly, without a screen. The callback records either the error or
        // which thread reported success.
        new SaveAddressTask(new Gson().toJson(gym), new ResultCallback() {
            @Override
            public void onComplete() {
                answer.set("saved, on the " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker") + " thread");
            }

            @Override
            public void onError(String error) {
                answer.set(error);
            }
        }).execute();
        // waitFor idles the main looper on each round, which lets a callback posted there run.
        waitFor(() -> answer.get() != null);
        assertEquals("saved, on the main thread", answer.get());
    }

    private static NikiAddNewAddressActivity newAddressForm() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions and an installed package with the maps app's name are set up
        // before setup(), so they are in place throughout the activity's lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        // The tag extra pre-fills the tag field and disables it, as the assertions below check.
        Intent i = new Intent(app, NikiAddNewAddressActivity.class).putExtra("tag", "Office");
        return Robolectric.buildActivity(NikiAddNewAddressActivity.class, i).setup().get();
    }

    @Test
    public void theNewAddressFormGeocodesTheMapsPlaceValidatesAndReturnsTheAddress() throws Exception {
        final NikiAddNewAddressActivity a = newAddressForm();
        final EditText location = a.findViewById(R.id.location);
        // The first place is filled in asynchronously from the geocoder, so the test waits for the
        // field to fill.
        waitFor(() -> location.getText().length() > 0);
        assertEquals("21 Brigade Road", location.getText().toString());
        EditText tag = a.findViewById(R.id.tagName);
        assertEquals("Office", tag.getText().toString());
        assertFalse(tag.isEnabled());

        // dragging the pin picks the place where it is dropped
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.addressMap))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // The map callback and the marker both arrive through the looper; dragging needs the first
        // marker.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        android.location.Address dropped = new android.location.Address(Locale.US);
        dropped.setAddressLine(0, "5 Church Street");
        dropped.setLocality("Bangalore");
        // Changed before the drag, so the lookup for the dropped position returns the new place.
        AnyGeocoder.answer = Collections.singletonList(dropped);
        map[0].dragMarker(map[0].getMarkers().get(0), new LatLng(12.9752, 77.6033));
        assertEquals("5 Church Street", location.getText().toString());

        a.findViewById(R.id.selectAddress).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.addressLine1)).getError());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.addressLine1)).setText("Flat 3");
        ((EditText) a.findViewById(R.id.addressLine2)).setText("Residency Road");
        a.findViewById(R.id.selectAddress).performClick();
        assertTrue(a.isFinishing());
        // This form returns a Serializable Address, while the list screen returns a JSON string.
        // Each test reads the result in the matching form.
        Address back = (Address) shadowOf(a).getResultIntent().getSerializableExtra("address");
        assertEquals("Office", back.getTag());
        assertEquals("Bangalore", back.getCity());
        assertEquals("Flat 3", back.getAddressLine1());
        // The latitude comes back as a string taken from the drop position 12.9752, not from the
        // geocoder.
        assertEquals("12.9752", back.getLatitude());
    }

    @Test
    public void whereTheGeocoderFindsNothingTheNewAddressNeedsATypedLocationAndKeepsThePlace() throws Exception {
        AnyGeocoder.answer = Collections.emptyList();
        final NikiAddNewAddressActivity a = newAddressForm();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.addressMap))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        // With an empty answer the drag still records the position, but leaves the location field
        // blank, so the next submit flags it.
        map[0].dragMarker(map[0].getMarkers().get(0), new LatLng(12.9752, 77.6033));
        ((EditText) a.findViewById(R.id.addressLine1)).setText("Flat 3");
        ((EditText) a.findViewById(R.id.addressLine2)).setText("Residency Road");
        a.findViewById(R.id.selectAddress).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.location)).getError());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.location)).setText("Near the clock tower");
        a.findViewById(R.id.selectAddress).performClick();
        Address back = (Address) shadowOf(a).getResultIntent().getSerializableExtra("address");
        assertEquals("Near the clock tower", back.getLocation());
        assertEquals("12.9752", back.getLatitude());
        // The user id on the returned address is the one stored in preferences during setUp.
        assertEquals(USER, back.getUserId());
    }
}
