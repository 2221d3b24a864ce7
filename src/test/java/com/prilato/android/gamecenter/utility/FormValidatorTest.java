/*
 * Checks FormValidator's rules on real Robolectric widgets: a regex that must cover the whole
 * text, a minimum length, two equal fields, a state spinner moved off its placeholder, and a
 * checkbox in an expected state. It also checks the Result of validate, which leaves out rules
 * created with false or disabled later. Finally it checks monitoring: while on, it reports only
 * changes of valid state to the nearest enclosing Decorator, and it stops after stopMonitoring.
 */
package com.prilato.android.gamecenter.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * validates reads each field's current text on every call, so the tests change text in place
     * and validate again.
     */
    private EditText field(String text) {
        EditText field = new EditText(context);
        field.setText(text);
        return field;
    }

    @Test
    public void regexMustMatchTheWholeText() {
        FormValidator form = new FormValidator();
        EditText zip = field("12345");
        // The final true takes part in validation; the pattern must match all five characters.
        form.newRegexValidator(zip, "zip", "[0-9]{5}", true);
        assertTrue(form.validates());

        // Extra text on either side fails, so the pattern must cover the whole text rather than be
        // found inside it. Empty text fails because five digits are required.
        zip.setText("12345a");
        assertFalse(form.validates());
        zip.setText("a12345");
        assertFalse(form.validates());
        zip.setText("");
        assertFalse(form.validates());
    }

    @Test
    public void minLengthCountsCharacters() {
        FormValidator form = new FormValidator();
        EditText name = field("ab");
        // Two characters are one short of the minimum of three; three pass.
        form.newMinLengthValidator(name, "name", 3, true);
        assertFalse(form.validates());
        name.setText("abc");
        assertTrue(form.validates());
    }

    @Test
    public void confirmationNeedsBothFieldsEqual() {
        FormValidator form = new FormValidator();
        EditText password = field("secret1");
        EditText confirm = field("secret2");
        // Both texts are compared each time, so editing only the confirm field flips the result.
        form.newConfirmationValidator(password, "confirm", confirm, true);
        assertFalse(form.validates());
        confirm.setText("secret1");
        assertTrue(form.validates());
    }

    @Test
    public void stateSpinnerRejectsThePlaceholder() {
        FormValidator form = new FormValidator();
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new StateAdapter(context));
        // The companion's getStateSelectedRule fails while the placeholder at index 0 is selected.
        form.newSpinnerValidator(spinner, "state", FormValidator.Companion.getStateSelectedRule(), true);

        spinner.setSelection(0);
        assertFalse(form.validates());
        // The placeholder has no abbreviation, so the reader returns null.
        assertNull(StateAdapterKt.getStateAbbreviation(spinner));

        StateAdapterKt.setStateAbbreviation(spinner, "CA");
        assertTrue(form.validates());
        assertEquals("CA", StateAdapterKt.getStateAbbreviation(spinner));

        // a value that is no state leaves the selection as it was
        StateAdapterKt.setStateAbbreviation(spinner, "XX");
        assertEquals("CA", StateAdapterKt.getStateAbbreviation(spinner));
    }

    @Test
    public void checkBoxMustHaveTheExpectedState() {
        FormValidator form = new FormValidator();
        CheckBox agree = new CheckBox(context);
        // The third argument is the state the box must have. It is true here, so a new unchecked
        // box fails.
        form.newCheckBoxValidator(agree, "agree", true, true);
        assertFalse(form.validates());
        agree.setChecked(true);
        assertTrue(form.validates());

        FormValidator optOut = new FormValidator();
        CheckBox box = new CheckBox(context);
        // Expecting false, a new unchecked box passes at once.
        optOut.newCheckBoxValidator(box, "opt out", false, true);
        assertTrue(optOut.validates());
    }

    @Test
    public void resultListsFirstInvalidAndSkipsDisabledOrDetached() {
        FormValidator form = new FormValidator();
        EditText first = field("ok");
        EditText second = field("");
        form.newMinLengthValidator(first, "first", 1, true);
        FormValidator.ViewValidator<EditText> secondRule = form.newMinLengthValidator(second, "second", 1, true);
        // Created with false, this rule adds no snapshot and cannot fail the form.
        form.newMinLengthValidator(field(""), "detached", 1, false);

        FormValidator.Result result = form.validate();
        assertFalse(result.success());
        // Three rules exist, but only the two enabled ones give snapshots. The first invalid one
        // is second, and its view and message are reported.
        assertEquals(2, result.getSnapshots().size());
        assertSame(second, result.firstInvalidSnapshot().getView());
        assertEquals("second", result.firstInvalidSnapshot().getMessage());

        // Disabling the failing rule after creation also drops it from the result, leaving one
        // valid snapshot.
        secondRule.setEnabled(false);
        result = form.validate();
        assertTrue(result.success());
        assertEquals(1, result.getSnapshots().size());
    }

    /** A layout that records what the validator tells it. */
    private static class RecordingDecorator extends FrameLayout implements FormValidator.Decorator {
        int state;
        String message;
        /**
         * Counts calls to setValidationState only, so the test can see how many changes of state
         * were reported.
         */
        int calls;

        RecordingDecorator(Context context) { super(context); }

        @Override public int getValidationState() { return state; }
        @Override public void setValidationState(int state) { this.state = state; calls++; }
        @Override public String getErrorMessage() { return message; }
        @Override public void setErrorMessage(String message) { this.message = message; }
    }

    @Test
    public void monitoringTellsTheNearestDecoratorOfEachChange() {
        FormValidator form = new FormValidator();
        RecordingDecorator decorator = new RecordingDecorator(context);
        FrameLayout inner = new FrameLayout(context);
        decorator.addView(inner);
        EditText email = field("");
        // The decorator sits two levels above the field, so the validator has to walk up through
        // the parent views to reach it.
        inner.addView(email);
        form.newRegexValidator(email, "enter an e-mail address", ".+@.+", true);
        // From here on, each text change validates the field again and tells the decorator.
        form.startMonitoring();

        email.setText("a@b");
        assertEquals(FormValidator.STATE_VALID, decorator.state);
        email.setText("a@bc");
        // a@b and a@bc are both valid, so the second change is not reported and the count stays at
        // one.
        assertEquals("only changes of state are told", 1, decorator.calls);
        email.setText("ab");
        assertEquals(FormValidator.STATE_INVALID, decorator.state);
        // On turning invalid, the rule's message is passed along as well.
        assertEquals("enter an e-mail address", decorator.message);

        form.stopMonitoring();
        email.setText("c@d");
        // After stopMonitoring, a valid text no longer reaches the decorator, which keeps INVALID.
        assertEquals(FormValidator.STATE_INVALID, decorator.state);
    }
}
