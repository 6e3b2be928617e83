/*
 * Exercises the support screens that list and edit the data stored through ApplicationApi and
 * PlayerLocalInformationApi. Each test fills the stores through the API objects, then opens the
 * list activity through the Device field. It drives the screens with two helpers: press clicks a
 * list row or a button inside it, and answer fills in and confirms the latest dialog. Both helpers
 * then call device.follow(). The assertions read the foreground window's texts, joined by
 * newlines, and check the stores again through the same APIs.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.ApplicationApi.ApplicationApiActivity;
import uk.co.oblero.onelan.player.UserInterface.ApplicationApi.MediaGroupActivity;
import uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation.PLIActivity;
import uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation.PLIValuesActivity;
import uk.co.oblero.onelan.player.jsapi.ApplicationApi;
import uk.co.oblero.onelan.player.jsapi.PlayerLocalInformationApi;

/** The support screens over the SQLite stores the JavaScript APIs write: list, open, add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataScreensTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Device.
     */
    private final Device device = new Device();

    /**
     * Looks up the foreground activity on each call, so the result follows any screen changes made
     * by press and answer.
     */
    private String texts() {
        return String.join("\n", Device.texts(device.foreground().getWindow().getDecorView()));
    }

    /** The list row that shows the text, pressed on the button with the id (0: the row itself). */
    private void press(int list, String row, int button) {
        // Idling first lets the list create its rows, because getChildCount only counts rows that
        // exist as child views; a row that has not been laid out is not found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView rows = device.foreground().findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            // The texts form a collection, so a row matches only when one of its texts equals the
            // given text exactly, not when a text merely contains it.
            if (Device.texts(v).contains(row)) {
                (button == 0 ? v : v.findViewById(button)).performClick();
                device.follow();
                return;
            }
        }
        // Puts the whole screen's text in the error, so a failing run shows what was there
        // instead.
        throw new AssertionError(row + " not in " + texts());
    }

    /** Answers the latest dialog with the button, after typing into its fields (id, text, id, text...). */
    private void answer(int button, Object... fields) {
        // Takes the most recently created AlertDialog, so this must be called right after the
        // action that shows it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fields come in id/text pairs. For example, (R.id.key, "floor", R.id.value, "2") sets key
        // to floor and value to 2. An odd count or a wrong type throws before any button is
        // clicked.
        for (int i = 0; i < fields.length; i += 2) ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.getButton(button).performClick();
        device.follow();
    }

    @Test
    public void applicationGroupsAreListedOpenedAndDeleted() throws Exception {
        Device.newProcess();
        Device.certify();
        Device.app();
        ApplicationApi api = new ApplicationApi();
        // Keeps this group's id so the version, description and media groups can be attached to
        // it; Menus is left without them.
        int signs = api.createApplicationGroup("Acme", "Signs").getObject().getId();
        api.createApplicationGroup("Acme", "Menus");
        api.setVersion(signs, "1.2");
        api.setDescription(signs, "Lobby signs");
        api.createMediaGroup(signs, "colour", "red", false);
        // The final true on pin is what gets its value shown as **** on the detail screen, while
        // colour shows red in plain text.
        api.createMediaGroup(signs, "pin", "1234", true);

        device.open(ApplicationApiActivity.class.getName());
        // Each group shows its name above its company, in the order the groups were created, and
        // the Done button text follows.
        assertTrue(texts(), texts().startsWith("Signs\nAcme\nMenus\nAcme\nDone"));
        press(R.id.listView, "Signs", 0);
        assertEquals("Company Name: Acme Group Name: Signs\nVersion: 1.2 Description: Lobby signs\ncolour\nred\npin\n****\nDone", texts());
        // Finishing the detail screen returns to the list, which must be in the foreground for the
        // next press.
        device.foreground().finish();
        device.follow();
        // Presses the delete button inside the Menus row; the confirmation dialog it opens is
        // answered on the next line.
        press(R.id.listView, "Menus", R.id.deleteRow);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(), texts().startsWith("Signs\nAcme\nDone"));
        // Checks that the group is gone from the store as well as from the list.
        assertFalse(api.getApplicationGroup("Acme", "Menus").isSuccess());

        // A group that is gone: the screen says so and goes back.
        device.start(new Intent(Device.app(), MediaGroupActivity.class).putExtra(MediaGroupActivity.APPLICATION_GROUP_ID, 999));
        // An id that matches no stored group makes the screen show an error dialog instead of
        // media groups.
        assertEquals("Media Group Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer closes the media group screen, which leaves the list activity in
        // front.
        assertTrue(device.foreground() instanceof ApplicationApiActivity);
    }

    @Test
    public void localInformationIsAddedEditedAndDeleted() throws Exception {
        Device.newProcess();
        Device.certify();
        PlayerLocalInformationApi pli = new PlayerLocalInformationApi(Device.app());
        pli.setValueForKey("room", "Lobby");
        pli.setValuesForKey("screens", "[\"north\",\"south\"]");

        // Keeps the list activity so that its add handler can be called directly; the handler is
        // given a null view.
        Activity list = device.open(PLIActivity.class.getName());
        // Keys and values come in no set order (the store hands them over in a hash multimap).
        assertTrue(texts(), texts().contains("room\nLobby\nEdit\nDelete\n") && texts().matches("(?s).*screens\n(north, south|south, north)\nEdit.*"));
        ((PLIActivity) list).addPli(null);
        answer(DialogInterface.BUTTON_POSITIVE, R.id.key, "floor", R.id.value, "2");
        assertTrue(texts(), texts().contains("floor\n2\n"));
        // A key without a value is refused.
        ((PLIActivity) list).addPli(null);
        answer(DialogInterface.BUTTON_POSITIVE, R.id.key, "desk", R.id.value, "");
        // Compares only the first 49 characters, which are the fixed prefix up to and including
        // the newline; the rest carries the failure detail.
        assertEquals("Unable to add new Player Local Information Item:\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().substring(0, 49));

        // Opens the values screen for the key that has two values.
        press(R.id.pliList, "screens", R.id.editButton);
        PLIValuesActivity values = (PLIValuesActivity) device.foreground();
        ((EditText) values.findViewById(R.id.value)).setText("east");
        // Adds east through the screen's handler, so the key now holds north, south and east.
        values.addValue(null);
        press(R.id.listView2, "north", R.id.editButton);
        // Replaces north with west through the edit dialog's newValue field.
        answer(DialogInterface.BUTTON_POSITIVE, R.id.newValue, "west");
        press(R.id.listView2, "south", R.id.deleteButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After south is deleted, the store holds west and east in either order, and the pattern
        // accepts both orders.
        assertTrue(pli.getAllValues("screens"), pli.getAllValues("screens").matches("\\[(\"west\",\"east\"|\"east\",\"west\")\\]"));
        // The modified row, redrawn, keeps its new value and deletes as it.
        assertTrue(texts(), texts().contains("west") && !texts().contains("north"));
        // Finding the row by west works only if the redrawn row carries the edited value; after
        // this delete, east alone remains.
        press(R.id.listView2, "west", R.id.deleteButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"east\"]", pli.getAllValues("screens"));
        // Finishing the values screen returns to the key list for the room deletion.
        values.finish();
        device.follow();
        press(R.id.pliList, "room", R.id.deleteButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After its only value is deleted, the key gives null rather than an empty array.
        assertNull(pli.getAllValues("room"));
        assertFalse(texts(), texts().contains("room"));
        // The floor entry added earlier survives the room deletion.
        assertTrue(texts(), texts().contains("floor\n2\n"));
    }
}
