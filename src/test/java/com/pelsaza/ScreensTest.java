/*
 * Drives the home and image screens through their data-binding classes under Robolectric, and
 * checks that view models notify their bindable properties. Memory figures and a running process
 * are faked on the shadow ActivityManager before the home screen starts. Bound values reach the
 * views only after the main looper runs, which is why idle() separates each change from its check.
 * The last tests inflate the main layout directly and derive folder labels from a temporary
 * folder.
 */
package com.pelsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.Observable;

import com.pelsaza.databinding.ActivityHomeBinding;
import com.pelsaza.databinding.ActivityImageBinding;
import com.pelsaza.databinding.ActivityMainBinding;
import com.pelsaza.model.FileInfo;
import com.pelsaza.ui.HomeActivity;
import com.pelsaza.ui.ImageActivity;
import com.pelsaza.viewModel.FileListViewModel;
import com.pelsaza.viewModel.SearchViewModel;
import com.pelsaza.viewModel.VideoListViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();


    /**
     * The first child of the content frame is the inflated layout root that the binding classes
     * bind to.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsMemoryCleansItAndOpensTheImages() {
        ShadowActivityManager activityManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available show as "4.00GB" and "1.00GB".
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        activityManager.setMemoryInfo(memory);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.example.game", 2, null);
        activityManager.setProcesses(Collections.singletonList(game));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActivityHomeBinding home = ActivityHomeBinding.bind(content(activity));
        assertEquals("1.00GB", home.availableMemory.getText().toString());
        assertEquals("4.00GB", home.totalMemory.getText().toString());

        home.cleanMemory.performClick();
        idle();
        // The shadow records the package it was asked to kill as a background process, so the
        // clean button must have reached the one faked process.
        assertEquals("com.example.game", activityManager.getBackgroundPackage());
        assertEquals("0.00B", home.cleanedMemory.getText().toString());
        // The new text appears only after the looper runs, as the next two checks show.
        home.getViewModel().setCleanMemory("5.00MB");
        assertEquals("0.00B", home.cleanedMemory.getText().toString());
        idle();
        assertEquals("5.00MB", home.cleanedMemory.getText().toString());

        home.fileManager.performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        home.exit.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageScreenSwitchesSelectionMode() {
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
        ActivityImageBinding image = ActivityImageBinding.bind(content(activity));
        // Initially the folder list shows, and the image grid and every selection control are
        // gone.
        idle();
        assertEquals("Images", image.title.getText().toString());
        assertEquals(View.VISIBLE, image.folderRecyclerview.getVisibility());
        assertEquals(View.GONE, image.recyclerview.getVisibility());
        assertEquals(View.GONE, image.bottomMenu.getVisibility());
        assertEquals(View.GONE, image.selectAll.getVisibility());
        assertEquals(View.GONE, image.delete.getVisibility());
        assertEquals("Select", image.operation.getText().toString());
        int off = image.operation.getCurrentTextColor();

        image.operation.performClick();
        idle();
        assertEquals(View.VISIBLE, image.selectAll.getVisibility());
        assertEquals(View.VISIBLE, image.cancel.getVisibility());
        assertEquals(View.VISIBLE, image.delete.getVisibility());
        assertEquals(View.VISIBLE, image.copy.getVisibility());
        assertEquals("Cancel", image.operation.getText().toString());
        // Selection mode swaps the button to "Cancel" in the operation_on colour, which differs
        // from the colour it had before.
        assertEquals(activity.getColor(R.color.operation_on), image.operation.getCurrentTextColor());
        assertTrue(off != image.operation.getCurrentTextColor());

        image.selectAll.performClick();
        assertTrue(image.getViewModel().getIsSelectAll());
        // Clearing the flag on the view model unchecks the box after idle, so the binding runs
        // both ways.
        image.getViewModel().setSelectAll(false);
        idle();
        assertEquals(false, image.selectAll.isChecked());

        image.cancel.performClick();
        idle();
        assertEquals(View.GONE, image.selectAll.getVisibility());
        assertEquals("Select", image.operation.getText().toString());
        image.back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainLayoutBindsItsTestButton() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // attachToParent is true, so the root is added to parent. bind on that root hands back the
        // same binding object.
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater, parent, true);
        assertSame(parent, main.getRoot().getParent());
        assertEquals(R.id.test, main.test.getId());
        assertEquals("Test", main.test.getText().toString());
        assertSame(main, ActivityMainBinding.bind(main.getRoot()));
    }

    @Test
    public void viewModelsNotifyTheirPropertiesAndDeriveTheirValues() throws Exception {
        SearchViewModel search = new SearchViewModel(false, false);
        List<Integer> changed = new ArrayList<>();
        Observable.OnPropertyChangedCallback record = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                changed.add(propertyId);
            }
        };
        search.addOnPropertyChangedCallback(record);
        search.setSearching(true);
        search.setLoadingViewVisibility();
        VideoListViewModel video = new VideoListViewModel("1", null, "a.mp4", "00:00:03", "1KB", false, false);
        video.addOnPropertyChangedCallback(record);
        video.setPlayTime("00:00:08");
        // Each setter fires its own property id exactly once, in call order.
        // setLoadingViewVisibility derives VISIBLE from searching being true.
        assertEquals(List.of(BR.isSearching, BR.isLoadingViewVisibility, BR.playTime), changed);
        assertEquals(View.VISIBLE, search.getIsLoadingViewVisibility());

        File folder = temp.newFolder("docs");
        new File(folder, "a.txt").createNewFile();
        new File(folder, "b.txt").createNewFile();
        FileInfo info = new FileInfo("docs", folder.getPath(), "folder", new ColorDrawable());
        // A folder entry shows its name followed by the count of its two files.
        assertEquals("docs(2)", new FileListViewModel(RuntimeEnvironment.getApplication(), info, 5, false).getName());
        // A folder entry that can't be listed shows its name alone.
        File unlisted = new File(folder, "a.txt");
        // The shown name comes from the entry's name ("notes"), not from the a.txt path it points
        // at.
        assertEquals("notes", new FileListViewModel(RuntimeEnvironment.getApplication(),
                new FileInfo("notes", unlisted.getPath(), "folder", new ColorDrawable()), 6, false).getName());
    }
}
