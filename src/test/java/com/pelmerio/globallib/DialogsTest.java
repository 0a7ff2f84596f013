/*
 * Drives the library's dialogs through their views. Each test opens a dialog through its public
 * API, reaches it with ShadowDialog.getLatestDialog(), and reads titles, icons and visibility from
 * its decor view. It then clicks buttons or list rows and checks what the listeners received and
 * whether the dialog closed. The static helpers text, latest and iconOf are also imported by the
 * other test classes.
 */
package com.pelmerio.globallib;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmerio.globallib.app.AdvancedDialog;
import com.pelmerio.globallib.app.ContentDialog;
import com.pelmerio.globallib.app.MenuDialog;
import com.pelmerio.globallib.app.PreloaderDialog;
import com.pelmerio.globallib.widget.MenuAdapter.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's dialogs as a caller uses them: message boxes, prompt, menu, preloader. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Index 0, 1 and 2 are the positive, negative and neutral buttons, so labels[set][i] is
	 * checked against BUTTONS[i].
	 */
	static final int[] BUTTONS = {R.id.BTPositive, R.id.BTNegative, R.id.BTNeutral};
	/**
	 * JUnit builds a new test instance per test, so each test gets a fresh, fully set-up Activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Works for buttons too, since Button extends TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The latest dialog stays reachable after it is dismissed, so tests can still read its views.
	 */
	static View latest() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/**
	 * Robolectric's drawable shadow records the resource a drawable was created from, so the icon
	 * can be compared with R.drawable ids.
	 */
	static int iconOf(View root) {
		return shadowOf(root.findViewById(R.id.IVIcon).getBackground()).getCreatedFromResId();
	}

	@Test
	public void messageBoxesShowTheirButtonsAndReportTheOnePressed() {
		// labels and results are parallel tables: row set holds the captions and result codes of
		// one button set.
		String[][] labels = {{"OK"}, {"Yes", "No"}, {"Yes", "No", "Cancel"}, {"OK", "Cancel"}};
		int[][] results = {{AdvancedDialog.RESULT_OK}, {AdvancedDialog.RESULT_YES, AdvancedDialog.RESULT_NO},
				{AdvancedDialog.RESULT_YES, AdvancedDialog.RESULT_NO, AdvancedDialog.RESULT_CANCEL},
				{AdvancedDialog.RESULT_OK, AdvancedDialog.RESULT_CANCEL}};
		// BUTTON_OK, BUTTON_YESNO, BUTTON_YESNOCANCEL, BUTTON_OKCANCEL are 1..4
		for (int set = 0; set < 4; set++) {
			// Each button of each set is pressed on a fresh dialog, which makes 1 + 2 + 3 + 2 = 8
			// dialogs.
			for (int pressed = 0; pressed < labels[set].length; pressed++) {
				List<Integer> got = new ArrayList<>();
				AdvancedDialog.showWarning(activity, "Title", "Message", set + 1, got::add);
				Dialog dialog = ShadowDialog.getLatestDialog();
				View root = latest();
				assertEquals("Title", text(root, R.id.TVTitle));
				assertEquals("Message", text(root, R.id.TVMessage));
				assertEquals(R.drawable.icon_dg_warning, iconOf(root));
				for (int i = 0; i < 3; i++) {
					// Buttons past the set's count must be GONE. For Yes/No, for example, the
					// neutral button is hidden.
					boolean shown = i < labels[set].length;
					assertEquals(shown ? View.VISIBLE : View.GONE, root.findViewById(BUTTONS[i]).getVisibility());
					if (shown) {
						assertEquals(labels[set][i], text(root, BUTTONS[i]));
					}
				}
				root.findViewById(BUTTONS[pressed]).performClick();
				// The listener must be called exactly once, with the pressed button's result.
				assertEquals(List.of(results[set][pressed]), got);
				assertFalse(dialog.isShowing());
			}
		}
		// An empty title hides the whole header.
		AdvancedDialog.show(activity, "", "No header");
		assertEquals(View.GONE, latest().findViewById(R.id.LLHeader).getVisibility());
		AdvancedDialog.showError(activity, "E", "M");
		assertEquals(R.drawable.icon_dg_error, iconOf(latest()));
	}

	@Test
	public void promptTrimsRefusesEmptyTextAndClosesWhenTheListenerSaysSo() {
		List<String> got = new ArrayList<>();
		// The listener returns true only from its second accepted text: after "first", got.size()
		// is 1, so it returns false and the prompt stays open. The initial "   " trims to empty
		// and is not passed on.
		EditText editText = AdvancedDialog.showPrompt(activity, "New name", "   ", (text, widget) -> got.add(text) && got.size() > 1);
		assertTakesText(editText);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View ok = latest().findViewById(R.id.BTPositive);
		ok.performClick();
		// Whitespace-only text never reaches the listener.
		assertTrue(got.isEmpty());
		editText.setText("  first ");
		ok.performClick();
		assertTrue(dialog.isShowing());
		editText.setText(" second");
		ok.performClick();
		assertEquals(List.of("first", "second"), got);
		assertFalse(dialog.isShowing());

		// The negative button closes the prompt without calling the listener, so got keeps its 2
		// entries.
		AdvancedDialog.showPrompt(activity, "New name", (text, widget) -> got.add(text));
		latest().findViewById(R.id.BTNegative).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, got.size());
	}

	/** The keyboard is told that the prompt's field takes text. */
	private static void assertTakesText(EditText editText) {
		EditorInfo info = new EditorInfo();
		editText.onCreateInputConnection(info);
		// Masks out the flag bits so only the input class is compared.
		assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void contentDialogShowsTheBoxOnItsOwnLayoutAndReportsTheButton() {
		List<Integer> got = new ArrayList<>();
		ContentDialog.showQuestion(activity, "Delete", "Really?", ContentDialog.BUTTON_YESNOCANCEL, got::add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ContentDialog);
		View root = latest();
		assertEquals("Really?", text(root, R.id.TVMessage));
		assertEquals("Delete", text(root, R.id.TVTitle));
		assertEquals(R.drawable.icon_dg_question, iconOf(root));
		assertEquals("Yes No Cancel", text(root, BUTTONS[0]) + " " + text(root, BUTTONS[1]) + " " + text(root, BUTTONS[2]));
		root.findViewById(R.id.BTNegative).performClick();
		assertEquals(List.of(ContentDialog.RESULT_NO), got);
		assertFalse(dialog.isShowing());

		List<String> names = new ArrayList<>();
		// " " trims to empty, so the first click is ignored; names.add returns true, so the first
		// real text closes the prompt.
		EditText editText = ContentDialog.showPrompt(activity, "Name", " ", (text, widget) -> names.add(text));
		assertTakesText(editText);
		View ok = latest().findViewById(R.id.BTPositive);
		ok.performClick();
		editText.setText(" notes ");
		ok.performClick();
		assertEquals(List.of("notes"), names);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Builds a radio-button menu titled "Order by". The click listener is attached only when a
	 * list is given, so passing null tests the menu without one.
	 */
	private MenuDialog menu(MenuItem[] items, List<String> clicked) {
		MenuDialog menu = new MenuDialog(activity);
		menu.setItems(items);
		menu.setTitle("Order by");
		menu.setShowRadioButton(true);
		if (clicked != null) {
			menu.setOnItemClickListener((item, position, view) -> clicked.add(position + " " + item.tag));
		}
		menu.create();
		return menu;
	}

	/**
	 * Asks the adapter for a fresh row (null convertView), so the row reflects the adapter's
	 * current state rather than an on-screen child. The ListView is taken to be LLContent's first
	 * child.
	 */
	private View row(MenuDialog menu, int position) {
		ListView list = (ListView) ((ViewGroup) latest().findViewById(R.id.LLContent)).getChildAt(0);
		return menu.getAdapter().getView(position, null, list);
	}

	private void click(MenuDialog menu, int position) {
		ListView list = (ListView) ((ViewGroup) latest().findViewById(R.id.LLContent)).getChildAt(0);
		// Passes the position as both position and id.
		list.performItemClick(row(menu, position), position, position);
	}

	@Test
	public void menuMarksTheSelectedRadioRowOfEachGroupAndReportsTheClick() {
		// Two items carry 1 and two carry 2 as their last argument; the selection {1, 2} then
		// picks one row from each pair.
		MenuItem[] items = {new MenuItem("Name", 0, "name", 1), new MenuItem("Size", 0, "size", 1),
				new MenuItem("Ascending", 0, "asc", 2), new MenuItem("Descending", 0, "desc", 2)};
		items[2].description = "A to Z";
		List<String> clicked = new ArrayList<>();
		MenuDialog menu = menu(items, clicked);
		menu.getAdapter().setSelectedPositions(new int[]{1, 2});
		menu.show();
		assertEquals("Order by", text(latest(), R.id.TVTitle));
		for (int i = 0; i < 4; i++) {
			View row = row(menu, i);
			assertEquals(items[i].text, text(row, R.id.TVText));
			assertEquals(i == 1 || i == 2, ((RadioButton) row.findViewById(R.id.RadioButton)).isChecked());
			// Only row 2 is expected to show the divider and a description, and it is the only
			// item given a description.
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.VDivider).getVisibility());
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.TVDescription).getVisibility());
		}
		assertEquals("A to Z", text(row(menu, 2), R.id.TVDescription));
		// Clicking row 3 reports its position and tag ("3 desc") and closes the menu.
		click(menu, 3);
		assertEquals(List.of("3 desc"), clicked);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutListenerTheSelectionAndToggleFollowTheClicksAndTheMenuStaysOpen() {
		// Without a listener, row 0 starts checked. Clicking row 1 moves the radio check there,
		// turns its toggle on and leaves the dialog open.
		MenuItem wifi = new MenuItem("Wi-Fi");
		wifi.showToggleButton = true;
		MenuDialog menu = menu(new MenuItem[]{new MenuItem("Open"), wifi}, null);
		menu.show();
		assertTrue(((RadioButton) row(menu, 0).findViewById(R.id.RadioButton)).isChecked());
		assertEquals(View.GONE, row(menu, 0).findViewById(R.id.ToggleButton).getVisibility());
		assertFalse(((ToggleButton) row(menu, 1).findViewById(R.id.ToggleButton)).isChecked());
		click(menu, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(((RadioButton) row(menu, 0).findViewById(R.id.RadioButton)).isChecked());
		assertTrue(((RadioButton) row(menu, 1).findViewById(R.id.RadioButton)).isChecked());
		assertTrue(((ToggleButton) row(menu, 1).findViewById(R.id.ToggleButton)).isChecked());
	}

	@Test
	public void preloaderShowsPercentAndCounterAndItsCancelButtonClosesIt() {
		// Shows percent, counter and a cancel button on one preloader.
		PreloaderDialog preloader = new PreloaderDialog(activity);
		preloader.setTitle("Copying");
		preloader.setShowCancelButton(true);
		List<AdvancedDialog> cancelled = new ArrayList<>();
		preloader.setOnCancelListener(cancelled::add);
		// 3 of 8 is 37.5%, shown as "37%" and bar progress 37, so the percentage is truncated, not
		// rounded.
		preloader.setProgress(3, 8);
		preloader.setCounter("3 of 8");
		preloader.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = latest();
		assertEquals("Copying", text(root, R.id.TVTitle));
		assertEquals("37%", text(root, R.id.TVPercent));
		assertEquals(37, ((ProgressBar) root.findViewById(R.id.ProgressBar)).getProgress());
		assertEquals("3 of 8", text(root, R.id.TVCounter));
		assertEquals("Cancel", text(root, R.id.BTPositive));
		root.findViewById(R.id.BTPositive).performClick();
		assertFalse(dialog.isShowing());
		// The cancel listener receives the dialog itself.
		assertEquals(List.of(dialog), cancelled);
	}

	@Test
	public void makeAndShowKeepsOneSharedLoadingDialogUntilDestroy() {
		// A second makeAndShow replaces the first dialog instead of stacking; destroy() then
		// dismisses the current one. The shared dialog shows "Loading..." with no footer.
		PreloaderDialog.makeAndShow(activity);
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("Loading...", text(latest().findViewById(R.id.LLContent), R.id.TVTitle));
		assertEquals(View.GONE, latest().findViewById(R.id.LLFooter).getVisibility());
		PreloaderDialog.makeAndShow(activity);
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		PreloaderDialog.destroy();
		assertFalse(second.isShowing());
	}
}
