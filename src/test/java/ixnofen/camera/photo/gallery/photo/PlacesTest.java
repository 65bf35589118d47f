/*
 * Registers PlaceGeocoder as a shadow so the device geocoder answers from the addresses the test
 * adds, writes five black photos over three days (four of them with GPS tags), and starts the
 * grid. After waiting for the search index to count London's photos, it checks the event titles,
 * both in the store's sections and among the texts on screen. It also checks the addresses in
 * photo details, a search by town, and a second load from the stores. The helpers turn views,
 * sections and photo lists into plain strings for comparison.
 */
package ixnofen.camera.photo.gallery.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;

import android.graphics.Color;
import android.location.Geocoder;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.task.PhotoGeocodingTask;

/**
 * Photos taken at two places, with the device's geocoder answering for each: the events are titled
 * with the towns, each located photo's details show its address, a search by a town finds its
 * photos, and the next start reads the titles back from the stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlaceGeocoder.class)
public class PlacesTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Map<Integer, String> names;

    @Test
    public void eventsAndPhotosGetTheirPlaces() throws Exception {
        noApiCheck().commit();
        PlaceGeocoder.add(48.86, 2.29, "5", "Avenue Anatole France", "Paris", "75007", "Ile-de-France", "France");
        PlaceGeocoder.add(51.51, -0.12, "1", "Trafalgar Square", "London", "WC2N 5DN", "England", "United Kingdom");
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // EXIF GPS form: degrees, minutes and seconds as rationals, each followed by a hemisphere
        // letter. So 51/1,30/1,2844/100 N is 51 degrees 30 minutes 28.44 seconds north, about
        // 51.508, and W makes the longitude negative.
        String[] london = { "51/1,30/1,2844/100", "N", "0/1,7/1,2856/100", "W" };
        writeJpeg(new File(folder, "p1.jpg"), Color.BLACK, "2021:06:01 10:00:00", PARIS);
        writeJpeg(new File(folder, "p2.jpg"), Color.BLACK, "2021:06:01 10:05:00", PARIS);
        writeJpeg(new File(folder, "l1.jpg"), Color.BLACK, "2021:06:03 15:00:00", london);
        writeJpeg(new File(folder, "l2.jpg"), Color.BLACK, "2021:06:03 15:10:00", london);
        // n1 carries no GPS tags, so its day, the newest, gets a title with no place.
        writeJpeg(new File(folder, "n1.jpg"), Color.BLACK, "2021:06:05 09:00:00", null);
        names = serve(folder);

        PhotoGridActivity activity = startGrid().get();
        // The addresses arrive in the background; the search index takes them at its next flush.
        waitFor(() -> Integer.valueOf(2).equals(app.getSearchIndex().countByLocality().get("London")));
        PhotoManager manager = app.getPhotoStore();
        List<EventSection> sections = manager.getActiveSections();
        // Newest day first; days with a place add the town and region given to the geocoder after
        // a bullet, and Jun 05 has none because n1 has no coordinates.
        List<String> titles = Arrays.asList("Jun 05", "Jun 03 \u2022 London, England", "Jun 01 \u2022 Paris, Ile-de-France");
        assertEquals(titles, titles(sections));
        List<String> shown = texts(activity.findViewById(R.id.freeflowcontainer));
        // containsAll ignores order and any other texts on screen, so the titles only need to
        // appear somewhere; the message lists what was found.
        assertTrue(shown.toString(), shown.containsAll(titles));

        Map<String, PhotoModel> photos = models(sections, names);
        String parisAddress = "Address: 5 Avenue Anatole France, Paris, 75007, Ile-de-France, France\n";
        assertTrue(photos.get("p1.jpg").describe(app).contains(parisAddress));
        assertTrue(photos.get("p2.jpg").describe(app).contains(parisAddress));
        assertTrue(photos.get("l2.jpg").describe(app).contains(
                "Address: 1 Trafalgar Square, London, WC2N 5DN, England, United Kingdom\n"));
        // A photo without coordinates is not geocoded.
        assertFalse(photos.get("n1.jpg").hasAddress);
        assertFalse(photos.get("n1.jpg").describe(app).contains("Address"));
        // A place the geocoder knows nothing of gives no address
        assertNull(new PhotoGeocodingTask(new Geocoder(app), photos.get("n1.jpg")).execute(Pair.create(10.0, 10.0)).get());

        manager.filterWithTerms("London");
        // After the filter, the first active section holds London's matches; comparing sets
        // ignores their order.
        assertEquals(set("l1.jpg", "l2.jpg"), names(manager.getActiveSections().get(0).getData()));
        manager.stopSearch();

        // On the next start the titles and addresses come back from the stores.
        List<EventSection> again = load(new PhotoManager(app, app.getDatabase()));
        assertEquals(titles, titles(again));
        assertTrue(models(again, names).get("l1.jpg").describe(app).contains("Address: 1 Trafalgar Square, London"));
    }

    /**
     * Walks the view tree depth-first, taking the text of each TextView that is shown, which needs
     * it and all its ancestors visible, then recursing into the children of any ViewGroup.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Reads each section header's defaultTitle in section order, so the list keeps the
     * newest-first order of events.
     */
    private static List<String> titles(List<EventSection> sections) {
        List<String> titles = new ArrayList<>();
        for (EventSection section : sections) {
            titles.add(((PhotoEventItem) section.getHeaderData()).defaultTitle);
        }
        return titles;
    }

    /**
     * Maps photos to file names through the names map built by serve; the HashSet drops order and
     * duplicates.
     */
    private Set<String> names(List<?> photos) {
        Set<String> result = new HashSet<>();
        for (Object photo : photos) {
            result.add(names.get(((PhotoModel) photo).photoResourceId));
        }
        return result;
    }
}
