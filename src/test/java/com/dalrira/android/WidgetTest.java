/*
 * Robolectric tests for the QK widget library, run in native graphics mode so drawables paint real
 * pixels that can be read back. They cover the alert dialog's title, message, custom view and
 * buttons, and a single-choice list dialog with filtering. They also cover linear and circular
 * progress drawables checked pixel by pixel, a popup window's show and dismiss animations,
 * progress view type switching, and a list preference saved through its dialog. Each test builds
 * on a bare Activity made in setUp. The record listener appends the which value it is given to
 * taps, so assertions read what a dialog reported for each button or row tap.
 */
package com.dalrira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.res.R;
import com.dalrira.android.widget.QKPopouWindow;
import com.dalrira.android.widget.QkProgressView;
import com.dalrira.android.widget.WarnedListPreference;
import com.dalrira.android.widget.drawble.CircularProgressDrawable;
import com.dalrira.android.widget.drawble.ProgressDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private Activity activity;
    private final List<Integer> taps = new ArrayList<>();
    /**
     * For buttons which is a DialogInterface.BUTTON_* constant, and for list rows it is the row
     * index.
     */
    private final DialogInterface.OnClickListener record = (d, which) -> taps.add(which);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Robolectric does not lay out the dialog's list by itself. Measuring it 600 px wide with an
     * unspecified height (spec 0) and laying it out at 600 by 1000 creates the child rows, so
     * getChildAt works. Call it again after a change to pick up the new rows.
     */
    private static ListView list(QkAlertDialog dialog) {
        ListView list = dialog.findViewById(R.id.qkwidget_select_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 600, 1000);
        return list;
    }

    private static boolean checked(ListView list, int row) {
        // Reads the checked state of the compound button inside the given row.
        return ((CompoundButton) list.getChildAt(row).findViewById(R.id.qk_compound_button)).isChecked();
    }

    @Test
    public void dialogShowsTextsAndButtonsActAndDismiss() {
        EditText field = new EditText(activity);
        QkAlertDialog dialog = new QkAlertDialog.QkAlertDialogBuilder(activity)
                .setTitle("Save").setMessage("Keep it?").setView(field)
                .setPositiveButton("OK", record).setNegativeButton("Cancel", record).create();
        // In warn mode 0 the positive button is drawn in the warn color. The second dialog, built
        // without this call, is not.
        dialog.setButtonWarnMode(0);
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Save", ((TextView) dialog.findViewById(R.id.qkwidget_alert_title)).getText().toString());
        assertEquals("Keep it?", ((TextView) dialog.findViewById(R.id.qkwidget_message)).getText().toString());
        // The custom view is placed directly inside the qkwidget_custom container.
        assertSame(dialog.findViewById(R.id.qkwidget_custom), field.getParent());
        assertTrue(field.isShown());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        assertEquals(activity.getColor(R.color.qkwidget_warn_color), ok.getCurrentTextColor());
        // A button click reports to its listener and also dismisses the dialog.
        ok.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) taps.get(0));
        assertFalse(dialog.isShowing());

        dialog = new QkAlertDialog.QkAlertDialogBuilder(activity).setTitle("Delete")
                .setPositiveButton("OK", record).setNegativeButton("Cancel", record).show();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNotEquals(activity.getColor(R.color.qkwidget_warn_color), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) taps.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleChoiceListMarksCheckedItemAndReportsTap() throws InterruptedException {
        QkAlertDialog dialog = new QkAlertDialog.QkAlertDialogBuilder(activity).setTitle("Format")
                .setSingleChoiceItems(new CharSequence[]{"AAC", "AMR", "3GPP"}, 1, record).show();
        ListView list = list(dialog);
        assertEquals(3, list.getChildCount());
        assertEquals("AMR", ((TextView) list.getChildAt(1).findViewById(R.id.qkwidget_text1)).getText().toString());
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 0) || checked(list, 2));
        // The tapped row's index, 2, reaches the listener as which. The list is then laid out
        // again so the moved check shows in the rows.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(2, (int) taps.get(0));
        list = list(dialog);
        assertTrue(checked(list, 2));
        assertFalse(checked(list, 1));

        // Filtered down to "3GPP", the picked row is still the checked one.
        boolean[] done = {false};
        ((Filterable) list.getAdapter()).getFilter().filter("3", count -> done[0] = true);
        // The filter works off the main thread and posts its result. This polls every 10 ms, up to
        // 200 times (about 2 s), idling the looper to deliver the post until the listener sets
        // done.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            idle(0);
        }
        list = list(dialog);
        // Only "3GPP" matches "3" and it now sits at row 0, still checked, so the check follows
        // the picked item rather than its row position.
        assertEquals(1, list.getChildCount());
        assertTrue(checked(list, 0));
    }

    @Test
    public void progressViewDrawsProgressOutOfMax() {
        View panel = LayoutInflater.from(activity).inflate(com.dalrira.android.soundrecorder.R.layout.linear_progress_view, null);
        QkProgressView bar = panel.findViewById(com.dalrira.android.soundrecorder.R.id.linear_Progress);
        bar.setType(0);
        // Without animation the drawable shows the set progress at once.
        bar.setHasAnimation(false);
        bar.setMax(4);
        bar.setProgress(1);
        int color = activity.getColor(R.color.qkwidget_progress_color);
        Bitmap bitmap = draw(bar.getProgressDrawable(), 200, 10);
        // Progress 1 of 4 on a 200 px bar fills 50 px, so x = 40 is painted and x = 60 is not.
        assertEquals(color, bitmap.getPixel(40, 5));
        assertNotEquals(color, bitmap.getPixel(60, 5));
        bar.setProgress(3);
        bitmap = draw(bar.getProgressDrawable(), 200, 10);
        // Progress 3 of 4 fills 150 px, so x = 140 is painted and x = 160 is not.
        assertEquals(color, bitmap.getPixel(140, 5));
        assertNotEquals(color, bitmap.getPixel(160, 5));

        CircularProgressDrawable arc = new CircularProgressDrawable(activity);
        arc.setHasAnimation(false);
        arc.setMax(8);
        arc.setProgress(2);
        bitmap = draw(arc, 100, 100);
        // Progress 2 of 8 draws a quarter of the ring. The right edge at mid height is painted,
        // while the bottom middle stays fully transparent.
        assertEquals(color, bitmap.getPixel(97, 50));
        assertEquals(0, bitmap.getPixel(50, 97));
    }

    private static Bitmap draw(android.graphics.drawable.Drawable drawable, int w, int h) {
        // Renders the drawable over a fresh ARGB bitmap of w by h, so any pixel it leaves
        // untouched reads 0.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void popupShowsAndDismissesWithItsAnimations() {
        TextView anchor = new TextView(activity);
        activity.setContentView(anchor);
        // Lets the content view attach before the decor view's children are counted.
        idle(10);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        TextView content = new TextView(activity);
        QKPopouWindow popup = new QKPopouWindow(activity, content, 300, 200, true);
        popup.setParentWindow(activity.getWindow());
        popup.showAsDropDown(anchor, 0, 0, Gravity.START);
        assertTrue(popup.isShowing());
        // Showing the popup adds one child to the activity's decor view.
        assertEquals(children + 1, decor.getChildCount());
        assertTrue(content.getAnimation() != null);
        idle(300);
        popup.dismiss();
        // Dismissing is animated: the popup still reports showing right after dismiss. Only after
        // the exit animation has had 300 ms is it gone and its decor child removed.
        assertTrue(popup.isShowing());
        idle(300);
        assertFalse(popup.isShowing());
        assertEquals(children, decor.getChildCount());

        // Rise-up comes in from below and leaves downwards.
        popup.showRiseUp(anchor);
        // At time 0 the enter animation is shifted down (positive Y).
        assertTrue(offsetY(content.getAnimation(), 0) > 0);
        idle(300);
        popup.dismiss();
        // At time 1000, past the exit animation's end, it is still shifted down.
        assertTrue(offsetY(content.getAnimation(), 1000) > 0);
    }

    private static float offsetY(Animation anim, long time) {
        // Evaluates the animation's transform at a given time without running it: initialize with
        // 100 by 100 sizes, set the start to 0, then read the Y translation from the matrix.
        anim.initialize(100, 100, 100, 100);
        anim.setStartTime(0);
        Transformation t = new Transformation();
        anim.getTransformation(time, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    @Test
    public void progressViewRunsOnlyItsCircularDrawableAfterTypeChange() {
        QkProgressView bar = new QkProgressView(activity);
        // Attaching the view through setContentView lets the circular drawable start running once
        // the type is set.
        activity.setContentView(bar);
        bar.setType(QkProgressView.CIRCULAR);
        ProgressDrawable circular = bar.getProgressDrawable();
        assertTrue(circular.isRunning());
        bar.setType(QkProgressView.LINEAR);
        // Switching to LINEAR stops the circular drawable that was running.
        assertFalse(circular.isRunning());
    }

    @Test
    public void listPreferenceStoresPickedValue() {
        PreferenceManager manager = new PreferenceManager(activity, 0);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        WarnedListPreference pref = new WarnedListPreference(activity);
        pref.setKey("format");
        pref.setDialogTitle("Format");
        pref.setEntries(new CharSequence[]{"AAC", "AMR", "3GPP"});
        pref.setEntryValues(new CharSequence[]{"aac", "amr", "3gpp"});
        screen.addPreference(pref);
        pref.setValue("amr");
        // Clicks position 0 of the screen, the only preference, which opens its choice dialog
        // titled from setDialogTitle.
        screen.onItemClick(null, null, 0, 0);
        QkAlertDialog dialog = (QkAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Format", ((TextView) dialog.findViewById(R.id.qkwidget_alert_title)).getText().toString());
        ListView list = list(dialog);
        // The value "amr" is the second entry value, so row 1 is checked.
        assertTrue(checked(list, 1));
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Tapping row 2 closes the dialog within 50 ms. The preference then drops its dialog and
        // stores the matching entry value both on itself and in shared preferences under its key.
        idle(50);
        assertFalse(dialog.isShowing());
        assertNull(pref.getDialog());
        assertEquals("3gpp", pref.getValue());
        assertEquals("3gpp", manager.getSharedPreferences().getString("format", null));
    }
}
