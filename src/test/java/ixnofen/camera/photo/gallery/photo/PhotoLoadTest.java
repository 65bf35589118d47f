package ixnofen.camera.photo.gallery.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ixnofen.camera.photo.gallery.TestDevice.*;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.model.Media;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * Loads a folder of photos taken on two days into events, then, as on the next start, reads the
 * events back from the stores after one photo was deleted from the folder; and loads animated gifs
 * whose names do not follow the burst form.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLoadTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Map<Integer, String> names;

    @Test
    public void loadsTwoDaysIntoEventsAndReadsThemBackWithoutADeletedPhoto() throws Exception {
        // The API versions count as just checked, so no server is asked.
        noApiCheck().commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // Degrees, minutes and seconds as rationals: 51 + 30/60 + 2.40/3600 ≈ 51.5007 north, 7/60
        // + 28.56/3600 ≈ 0.1246 west.
        String[] london = { "51/1,30/1,240/100", "N", "0/1,7/1,2856/100", "W" };
        writeJpeg(folder, "a1.jpg", "2021:06:01 10:00:00", PARIS);
        writeJpeg(folder, "a2.jpg", "2021:06:01 10:05:00", PARIS);
        writeJpeg(folder, "b1.jpg", "2021:06:03 15:00:00", london);
        // No location, so b2 must read back without coordinates.
        writeJpeg(folder, "b2.jpg", "2021:06:03 15:10:00", null);
        names = serve(folder);

        List<EventSection> first = load(app.getPhotoStore());
        // Events newest first, and in each the photos newest first
        assertEquals(Arrays.asList(Arrays.asList("b2.jpg", "b1.jpg"), Arrays.asList("a2.jpg", "a1.jpg")), photoNames(first));
        PhotoModel a1 = models(first, names).get("a1.jpg");
        // Degrees come as decimals, with east positive.
        assertEquals(48.8584, a1.coords.first, 0.001);
        assertEquals(2.2945, a1.coords.second, 0.001);
        // Each photo was queued in the search index, which is written in the background.
        waitFor(() -> Integer.valueOf(4).equals(app.getSearchIndex().countByMonth().get("Jun 2021")));
        assertEquals(Integer.valueOf(4), app.getSearchIndex().countByMonth().get("Jun 2021"));
        Realm realm = Realm.getInstance(app);
        // The Realm copy keeps the same latitude, found by the photo's id.
        assertEquals(48.8584, realm.where(Media.class).equalTo("id", a1.photoId).findFirst().getLatitude(), 0.001);
        realm.close();

        // The stores still list a2 after this; only the folder loses it.
        assertTrue(new File(folder, "a2.jpg").delete());
        List<List<String>> left = Arrays.asList(Arrays.asList("b2.jpg", "b1.jpg"), Arrays.asList("a1.jpg"));
        // The build from the stores, which the screen shows first, leaves the deleted photo out
        PhotoManager built = new PhotoManager(app, app.getDatabase());
        Handler main = new Handler(Looper.getMainLooper());
        built.buildAdapterSectionData(main, main);
        assertEquals(left, photoNames(built.getActiveSections()));
        List<EventSection> second = load(new PhotoManager(app, app.getDatabase()));
        // The same order when read back from the stores
        assertEquals(left, photoNames(second));
        // Event ids stay the same after a reload, even with a photo gone.
        assertEquals(eventIds(first), eventIds(second));
        assertFalse(models(second, names).get("b2.jpg").hasCoords());
        assertTrue(models(second, names).get("b1.jpg").hasCoords());
    }

    @Test
    public void animatedGifsNamedOutsideTheBurstFormLoad() throws Exception {
        noApiCheck().commit();
        File folder = new File(app.getCacheDir(), "Camera");
        folder.mkdirs();
        // Too short to hold a date before the suffix, and a date with no "_" before it
        writeJpeg(new File(folder, "x.ani.gif"), Color.RED, "2021:06:01 10:00:00", null);
        writeJpeg(new File(folder, "2021-06-02 10.00.00.ani.gif"), Color.BLUE, "2021:06:02 10:00:00", null);
        names = serve(folder);
        // Both load, keyed by their own names, though neither fits the burst form.
        assertEquals(set("x.ani.gif", "2021-06-02 10.00.00.ani.gif"), models(load(app.getPhotoStore()), names).keySet());
    }

    private List<List<String>> photoNames(List<EventSection> sections) {
        List<List<String>> result = new ArrayList<>();
        for (EventSection section : sections) {
            List<String> sectionNames = new ArrayList<>();
            for (PhotoModel photo : photos(section)) {
                sectionNames.add(names.get(photo.photoResourceId));
            }
            result.add(sectionNames);
        }
        return result;
    }

    private static List<String> eventIds(List<EventSection> sections) {
        List<String> ids = new ArrayList<>();
        for (EventSection section : sections) {
            ids.add(((PhotoEventItem) section.getHeaderData()).eventId);
        }
        return ids;
    }
}
