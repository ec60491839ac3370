/*
 * Tests the category tree shown in MainActivity. setUp signs up, loads data and opens the
 * categories screen. Tests click rows by their text to descend, and each back press climbs one
 * level until the last one finishes the activity. Adding and editing go through
 * ManageModelActivity, launched with the intent the main screen starts. save waits for the form to
 * finish before the list and Firestore are checked. names reads each visible row's first text, and
 * stored reads the current group's own category documents.
 */
package com.db.rastreioshare.fragment;

import static com.db.rastreioshare.AppTestSupport.*;
import static com.db.rastreioshare.ScreenHelper.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.DataManager;
import app.group.model.Category;

/** The category tree, going in and back, add, edit and remove; built-ins are fixed. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {

    MainActivity main;
    CategoriesFragment fragment;

    @Before
    public void setUp() {
        reset();
        signUp();
        initData();
        main = launch(MainActivity.class);
        main.findViewById(R.id.main_categories).performClick();
        idle();
        fragment = (CategoriesFragment) main.currentFragment;
    }

    @Test
    public void browseAddEditRemove() {
        // Descending lists the children in order, and the header joins the path with " > ".
        row(fragment.recyclerView, "Eletrônicos").performClick();
        assertEquals(List.of("Celulares", "Streaming", "TV"), names());
        row(fragment.recyclerView, "Celulares").performClick();
        assertEquals(List.of("Acessórios"), names());
        assertEquals("Eletrônicos > Celulares", fragment.categoryNameView.getText().toString());
        // Back climbs one level, so Eletrônicos becomes the header again.
        main.onBackPressed();
        assertEquals("Eletrônicos", fragment.categoryNameView.getText().toString());

        // Add under the level shown: the form starts with that parent.
        ManageModelActivity form = open(R.id.main_add_item, "Drones");
        assertEquals("Eletrônicos", text(form, R.id.parent_category_name));
        save(form);
        assertTrue(names().contains("Drones"));
        // Only user-made categories are stored, as name:parent, with the parent taken from the
        // level shown when the form opened.
        assertEquals(List.of("Drones:1"), stored());
        // After leaving and coming back in, Drones sorts by name among the built-in children.
        main.onBackPressed();
        row(fragment.recyclerView, "Eletrônicos").performClick();
        assertEquals(List.of("Celulares", "Drones", "Streaming", "TV"), names());

        row(fragment.recyclerView, "Drones").performLongClick();
        // A user category's long press offers remove then edit. choose(1) picks edit, which starts
        // the form with action 3 and the current name filled in.
        assertEquals(List.of(main.getString(R.string.remove), main.getString(R.string.edit)), items());
        choose(1);
        Intent edit = nextStarted(main);
        assertEquals(3, edit.getIntExtra("argument.action", -1));
        form = launch(ManageModelActivity.class, edit);
        assertEquals("Drones", text(form, R.id.category_name));
        ((EditText) form.findViewById(R.id.category_name)).setText("Drones FPV");
        save(form);
        assertEquals(List.of("Celulares", "Drones FPV", "Streaming", "TV"), names());
        // Renaming updates the single stored document instead of adding a second one.
        assertEquals(List.of("Drones FPV:1"), stored());

        row(fragment.recyclerView, "Drones FPV").performLongClick();
        // Remove asks for confirmation, then drops both the row and the stored document.
        choose(0);
        confirm();
        assertEquals(List.of("Celulares", "Streaming", "TV"), names());
        assertEquals(List.of(), stored());

        // At the top level the current-item header is gone, and one more back finishes
        // MainActivity.
        main.onBackPressed();
        assertEquals(View.GONE, fragment.currentItemView.getVisibility());
        assertTrue(names().contains("Eletrônicos"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void builtInCategoryCannotBeChanged() {
        // Rows arrive after an asynchronous load. The first row is the alphabetically first
        // built-in category.
        waitFor(() -> fragment.recyclerView.getChildCount() > 0);
        View row = fragment.recyclerView.getChildAt(0);
        assertEquals("Antiguidades e coleções", texts(row).get(0));
        // A built-in category's long press opens no dialog and shows the static_category message
        // in the window instead.
        row.performLongClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.static_category)));
    }

    /**
     * A new top-level category and one typed under a path land where the path says, and so they
     * do when read back from Firestore (pull to refresh).
     */
    @Test
    public void newCategoriesPlacedByPathAndReadBack() {
        // With nothing selected, the parent field is empty, which makes Zeta a top-level category.
        ManageModelActivity form = open(R.id.main_add_item, "Zeta");
        assertEquals("", text(form, R.id.parent_category_name));
        save(form);
        // The parent can be typed as a path with " > " separators. Here it resolves to Celulares
        // under Eletrônicos.
        form = open(R.id.main_add_item, "Capas");
        ((EditText) form.findViewById(R.id.parent_category_name)).setText("Eletrônicos > Celulares");
        save(form);
        // onRefresh reloads from Firestore, so the checks that follow see the data as read back,
        // not only the local insert.
        fragment.onRefresh();
        idle();
        assertEquals("Zeta", names().get(names().size() - 1));
        row(fragment.recyclerView, "Eletrônicos").performClick();
        row(fragment.recyclerView, "Celulares").performClick();
        assertEquals(List.of("Acessórios", "Capas"), names());
        List<String> keys = DataManager.getInstance().currentGroup.categoryKeys;
        // categoryKeys holds every category's full path in sort order. Capas comes right after its
        // sibling Acessórios, and Zeta is last.
        assertEquals(23, keys.size());
        assertEquals("Eletrônicos > Celulares > Capas", keys.get(keys.indexOf("Eletrônicos > Celulares > Acessórios") + 1));
        assertEquals("Zeta", keys.get(22));
    }

    /** Children linked before their keys are computed still sort by path. */
    @Test
    public void childrenWithoutKeysSortByPath() {
        // The children are added to the list directly, with no keys computed, yet getChildren
        // still puts Cozinha before Sala.
        Category parent = new Category("p", "Casa", null, false);
        parent.children.add(new Category("b", "Sala", "p", false));
        parent.children.add(new Category("a", "Cozinha", "p", false));
        assertEquals("Cozinha", parent.getChildren().get(0).name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (List<String> row : rows(fragment.recyclerView)) names.add(row.get(0));
        return names;
    }

    private ManageModelActivity open(int button, String name) {
        main.findViewById(button).performClick();
        ManageModelActivity form = launch(ManageModelActivity.class, nextStarted(main));
        ((EditText) form.findViewById(R.id.category_name)).setText(name);
        return form;
    }

    private static void save(ManageModelActivity form) {
        form.findViewById(R.id.save_item).performClick();
        waitFor(form::isFinishing);
    }

    private static String text(ManageModelActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** The user's own categories in Firestore, as "name:parent". */
    private static List<String> stored() {
        List<String> stored = new ArrayList<>();
        // getResult throws if the task has not completed, so this relies on the read having
        // finished by the time it is called.
        for (DocumentSnapshot doc : DataManager.getInstance().currentGroup.dataRef.get()
                .getResult().getDocuments()) {
            stored.add(doc.getData().get("n") + ":" + doc.getData().get("p"));
        }
        return stored;
    }
}
