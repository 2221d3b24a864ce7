package com.prilato.android.gamecenter.utility

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewParent
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import androidx.annotation.StringRes
import java.util.regex.Pattern

/**
 * Each ViewValidator keeps its own state and notifies this owner. A Result holds only the
 * validators that were enabled when validate() ran.
 */
class FormValidator {

    companion object {
        /** Validation hasn't been performed yet */
        const val STATE_INITIAL = 0
        /** The field(s) this validator applies to don't validate */
        const val STATE_INVALID = 1
        /** The field(s) this validator applies to validate */
        const val STATE_VALID = 2

        /** Spinner rule for a [StateAdapter]: a state is selected, not the placeholder at 0. */
        val stateSelectedRule: (Int, Long) -> Boolean = { position, _ -> position > 0 }
    }

    /** Class decorators implement this interface to improve the validation experience */
    interface Decorator {
        /** Receives the validation state and error message of the nearest
         * validated descendant view whenever its state changes. */
        var validationState: Int
        var errorMessage: String?
    }

    class Snapshot(
        /** Information collected from an execution of a form validator. */
        val view: View,
        val message: String,
        val state: Int)

    class Result(val snapshots: List<Snapshot>) {
        /** Gets the first invalid snapshot */
        fun firstInvalidSnapshot() = snapshots.firstOrNull { it.state != STATE_VALID }

        /** Returns whether the validation succeeded */
        fun success(): Boolean {
            // An empty result counts as success, so a form with no enabled validators always
            // validates.
            return !snapshots.any { it.state != STATE_VALID }
        }
    }

    // collection of validators
    private val validators = arrayListOf<ViewValidator<*>>()
    // performed when the validation state on a view changes
    var onValidationStateChanged: ((FormValidator, ViewValidator<*>) -> Unit)? = null

    // Re-evaluates an enabled validator and updates its state, listeners and
    // decorator; returns whether the state changed.
    private fun updateState(validator: ViewValidator<*>): Boolean {
        // A disabled validator keeps whatever state it last had, and nothing is notified about it.
        if (!validator.isEnabled) return false

        // update the validation state on the view
        val validationState = when {
            // An enabled validator always ends in STATE_VALID or STATE_INVALID. STATE_INITIAL is
            // only left here.
            validator.isValid() -> STATE_VALID
            else -> STATE_INVALID
        }

        // did the validator's state actually change?
        val stateChanged = validationState != validator.state
        // The listener and decorator fire only on a transition. Re-validating a field that has not
        // changed stays silent.
        if (stateChanged) {
            // update the state, then notify any listeners
            validator.state = validationState
            // This runs inside validate()'s lock on the validator list when reached from there.
            onValidationStateChanged?.invoke(this, validator)

            // > Is any of the ancestors to this view a [Decorator]?
            val decorator = generateSequence(validator.view.parent as ViewParent?) {
                it.parent
            }.find { it is Decorator } as Decorator?

            decorator?.apply {
                this.validationState = validationState
                // The message is set on valid transitions as well, so a decorator must read
                // validationState to decide whether to show it.
                this.errorMessage = validator.message
            }
        }

        return stateChanged
    }

    /** Class that encapsulates a single, atomic validation criterion for a
     * given component of the form. Use [FieldValidator] for criteria requiring
     * an [EditText] as its field. */
    abstract class ViewValidator<T: View>(
        val owner: FormValidator,
        val view: T,
        val message: String) {

        /** Whether this validator takes part in form validation, i.e. is
         * a factor in computing the [Result].*/
        var isEnabled = true

        /** The current validation state for this validator */
        var state = STATE_INITIAL

        /** Instructs this validator to start monitoring its associated [view] */
        abstract fun startMonitoring()

        /** Instructs this validator to stop monitoring its associated [view] */
        abstract fun stopMonitoring()

        /** Computes whether this validator is valid */
        abstract fun isValid(): Boolean

        /** Notifies owner of any change in state */
        fun notifyStateChanged() {
            // This also applies to validators created with attach = false. They still report to
            // this owner and its listener even though validate() never visits them.
            owner.updateState(this)
        }
    }

    /** Validation criteria that needs a text change monitor on the field.
     * This implies that the [view] of these criteria is always typed as [EditText] */
    abstract class FieldValidator(owner: FormValidator, view: EditText, message: String)
        : ViewValidator<EditText>(owner, view, message) {

        // > Private implementation of the [TextWatcher] interface.
        private val watcher = object : TextWatcher {
            // Only onTextChanged triggers revalidation. The other two callbacks stay empty so each
            // edit notifies once.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                notifyStateChanged()
            }
        }

        // synchronization object for [isMonitoring]
        private val monitorLock = Any()

        // tracks whether the text watchers have been setup for these criteria
        private var isMonitoring = false

        /** Instructs this validator to start monitoring the associated
         * [EditText]'s text. */
        override fun startMonitoring() {
            synchronized(this.monitorLock) {
                // The flag keeps the watcher from being added twice. A duplicate would run
                // notifyStateChanged twice per edit.
                if (!this.isMonitoring) {
                    this.view.addTextChangedListener(this.watcher)
                    this.isMonitoring = true
                }
            }
        }

        /** Instructs this validator to stop monitoring the associated
         * [EditText]'s text. */
        override fun stopMonitoring() {
            synchronized(this.monitorLock) {
                if (this.isMonitoring) {
                    this.view.removeTextChangedListener(this.watcher)
                    this.isMonitoring = false
                }
            }
        }
    }

    /** Use this class to validate an [EditText]'s contents to the supplied
     * regular expression pattern, [regex]. */
    class RegexValidator(
        owner: FormValidator,
        view: EditText,
        message: String,
        regex: String
    ) : FieldValidator(owner, view, message) {
        val pattern: Pattern = Pattern.compile(regex)

        /** Returns whether the field validates
         * @return true iff the field validates */
        override fun isValid(): Boolean {
            // matches() needs the whole text to match. With "[0-9]+", "12a" fails even though it
            // contains digits.
            return this.pattern.matcher(view.text.toString()).matches()
        }
    }

    /** Validates that two views' text are equivalent */
    class ConfirmationValidator(
        owner: FormValidator,
        primaryField: EditText,
        message: String,
        val secondaryField: EditText
    ) : ViewValidator<EditText>(owner, primaryField, message) {

        // > Private implementation of the [TextWatcher] interface.
        private val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // The same watcher is registered on both fields, so editing either one revalidates the
            // pair.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                notifyStateChanged()
            }
        }

        // >: Synchronization object for [isMonitoring]
        private val monitorLock = Any()

        // >: Tracks whether the text watchers have been setup for these criteria
        private var isMonitoring = false

        override fun startMonitoring() {
            synchronized(this.monitorLock) {
                if (!this.isMonitoring) {
                    this.view.addTextChangedListener(this.watcher)
                    this.secondaryField.addTextChangedListener(this.watcher)
                    this.isMonitoring = true
                }
            }
        }

        override fun stopMonitoring() {
            synchronized(this.monitorLock) {
                if (this.isMonitoring) {
                    this.view.removeTextChangedListener(this.watcher)
                    this.secondaryField.removeTextChangedListener(this.watcher)
                    this.isMonitoring = false
                }
            }
        }

        override fun isValid(): Boolean {
            // Two null texts compare equal and count as valid.
            return this.view.text?.toString() == this.secondaryField.text?.toString()
        }
    }

    /** Use these criteria to verify that a given EditText's length is at least
     * [minLength] characters */
    class MinLengthValidator(
        owner: FormValidator,
        view: EditText,
        message: String,
        val minLength: Int
    ) : FieldValidator(owner, view, message) {
        override fun isValid(): Boolean {
            // Null text is treated as length -1, so it fails even when minLength is 0. With
            // minLength 3, "ab" (length 2) fails and "abc" passes.
            return (view.text?.length ?: -1) >= minLength
        }
    }

    /** Validation criteria for a [Spinner]. The constructor expects a lambda
     * that takes an [Int] and a [Long] as parameters, corresponding to the
     * selection state of the associated [Spinner] and returns a boolean value
     * denoting whether the selection is valid */
    class SpinnerValidator(
        owner: FormValidator,
        view: Spinner,
        message: String,
        // set of rules that determine whether the validator passes
        val predicate: (Int, Long) -> Boolean  // lambda
    ) : ViewValidator<Spinner>(owner, view, message) {

        // >: Listener that revalidates when the spinner's selection changes.
        private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // -1 marks "nothing selected", matching onNothingSelected below.
            var previousSelection = 0

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting the same position again does not notify.
                if (this.previousSelection != position) {
                    this.previousSelection = position
                    notifyStateChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                if (this.previousSelection != -1) {
                    this.previousSelection = -1
                    notifyStateChanged()
                }
            }
        }

        override fun isValid() = this.predicate(view.selectedItemPosition, view.selectedItemId)

        override fun startMonitoring() {
            // Seeding with the current position means the spinner's callback for its existing
            // selection causes no notification.
            itemSelectedListener.previousSelection = view.selectedItemPosition
            view.onItemSelectedListener = itemSelectedListener
        }

        override fun stopMonitoring() {
            // This clears any selection listener on the spinner, including one set by other code.
            view.onItemSelectedListener = null
        }
    }

    /** Validation criteria for a [CheckBox]. Intended for scenarios in which
     * a checkbox requires input (e.g. you must agree to the ToS) */
    class CheckBoxValidator(
        owner: FormValidator,
        checkbox: CheckBox,
        message: String,
        val expected: Boolean = true
    ) : ViewValidator<CheckBox>(owner, checkbox, message) {

        // >: Private implementation of the listener
        private val listener = CompoundButton.OnCheckedChangeListener { _, _ ->
            notifyStateChanged()
        }

        override fun isValid() = view.isChecked == expected

        override fun startMonitoring() {
            // Replaces any checked-change listener already on the checkbox.
            view.setOnCheckedChangeListener(listener)
        }

        override fun stopMonitoring() {
            // Clears the listener even if other code has set one since.
            view.setOnCheckedChangeListener(null)
        }
    }

    /** Adds an arbitrary set of validation criterion to the validator. Removing
     * elements from the validator is not supported. Enable/disable individual
     * criteria via the [ViewValidator.isEnabled] property. */
    fun add(v: ViewValidator<out View>) {
        synchronized(this.validators) {
            // Duplicates are not filtered. The same validator added twice yields two snapshots.
            this.validators.add(v)
        }
    }

    /** Allows C#/Python-ish syntax sugar for adding elements to the validator */
    operator fun plusAssign(v: ViewValidator<out View>) {
        this.add(v)
    }

    /** Retrieves all the validators corresponding to this view */
    fun <T: View> findValidators(view: T): List<ViewValidator<T>> {
        return this.validators.filter {
            // Matches by view equality. Returns an empty list when no validator targets the view.
            it.view == view
        }.map {
            @Suppress("UNCHECKED_CAST")
            it as ViewValidator<T>
        }
    }

    /*
     * <editor-fold desc="Object factories">
     */

    fun newCheckBoxValidator(
        view: CheckBox,
        message: String,
        expected: Boolean = true,
        attach: Boolean = true
    ): ViewValidator<CheckBox> {
        return CheckBoxValidator(this, view, message, expected).also {
            // With attach = false the validator is returned but not registered, so
            // startMonitoring() and validate() on this owner skip it.
            if (attach) this.add(it)
        }
    }

    fun newCheckBoxValidator(
        view: CheckBox,
        @StringRes messageResId: Int,
        expected: Boolean = true,
        attach: Boolean = true
    ): ViewValidator<CheckBox> {
        // The message string is resolved once, from the view's context, when the validator is
        // created.
        return this.newCheckBoxValidator(
            view,
            view.context.getString(messageResId),
            expected,
            attach
        )
    }

    fun newConfirmationValidator(
        view: EditText,
        message: String,
        secondaryField: EditText,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return ConfirmationValidator(this, view, message, secondaryField).also {
            if (attach) this.add(it)
        }
    }

    fun newConfirmationValidator(
        view: EditText,
        @StringRes messageResId: Int,
        secondaryField: EditText,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return this.newConfirmationValidator(
            view,
            view.context.getString(messageResId),
            secondaryField,
            attach
        )
    }

    fun newMinLengthValidator(
        view: EditText,
        message: String,
        minLength: Int,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return MinLengthValidator(this, view, message, minLength).also {
            if (attach) this.add(it)
        }
    }

    fun newMinLengthValidator(
        view: EditText,
        @StringRes messageResId: Int,
        minLength: Int,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return this.newMinLengthValidator(
            view,
            view.context.getString(messageResId),
            minLength,
            attach
        )
    }

    fun newRegexValidator(
        view: EditText,
        message: String,
        pattern: String,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return RegexValidator(this, view, message, pattern).also {
            if (attach) this.add(it)
        }
    }

    fun newRegexValidator(
        view: EditText,
        @StringRes messageResId: Int,
        pattern: String,
        attach: Boolean = true
    ): ViewValidator<EditText> {
        return this.newRegexValidator(
            view,
            view.context.getString(messageResId),
            pattern,
            attach
        )
    }

    fun newSpinnerValidator(
        view: Spinner,
        message: String,
        predicate: (Int, Long) -> Boolean,
        attach: Boolean = true
    ): ViewValidator<Spinner> {
        return SpinnerValidator(this, view, message, predicate).also {
            if (attach) this.add(it)
        }
    }

    fun newSpinnerValidator(
        view: Spinner,
        @StringRes messageResId: Int,
        predicate: (Int, Long) -> Boolean,
        attach: Boolean = true
    ): ViewValidator<Spinner> {
        return this.newSpinnerValidator(
            view,
            view.context.getString(messageResId),
            predicate,
            attach
        )
    }

    // </editor-fold>

    /**
     * Instructs the validator to attach view change listeners to all the
     * elements under its control. Using multiple FormValidator instances on
     * the same input-*ish objects is not supported.
     */
    fun startMonitoring() {
        synchronized(this.validators) {
            // Only validators added before this call start monitoring. Later additions need
            // another call.
            this.validators.forEach {
                it.startMonitoring()
            }
        }
    }

    /**
     * Instructs the validator to detach all listeners it's previously attached
     * to input controls in the form.
     */
    fun stopMonitoring() {
        synchronized(this.validators) {
            this.validators.forEach {
                it.stopMonitoring()
            }
        }
    }

    /**
     * Traverse the set of validation rules and gather snapshots of all the
     * validators. This validation result maybe used to display errors to the
     * user.
     */
    fun validate(): Result {
        val snapshots = ArrayList<Snapshot>()
        synchronized(this.validators) {
            this.validators.forEach {
                // Disabled validators get no snapshot at all, rather than an invalid one.
                if (!it.isEnabled) return@forEach

                // normalize the view's validation state
                this.updateState(it)
                snapshots.add(Snapshot(
                    it.view,
                    it.message,
                    it.state))
            }
        }
        return Result(snapshots)
    }

    /** Collapses the result of the [validate] function to a boolean. */
    fun validates() = this.validate().success()

    /** Convenience overload of [validate] that executes the matching callback once
     * validation is complete. */
    fun validate(onSuccess: Result.() -> Unit, onError: Result.() -> Unit) {
        validate().let {
            // Exactly one of the two callbacks runs, with the Result as its receiver.
            if (it.success()) onSuccess(it)
            else onError(it)
        }
    }
}
