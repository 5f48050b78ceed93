package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One choice of a payment amount: a radio button with its label, an amount (or percentage) field
 * and a detail line. Views joined with linkView, directly or through others, act as one radio
 * group. A click runs the commands added with addOnClickEvent, also while the choice is disabled
 * (a disabled choice is not checked); commands added with addOnBalanceSetEvent run on executeCommandForEvent("onBalanceSet").
 */
public class RadioBalanceView extends LinearLayout {
    public enum InputMode {
        Currency,
        Percentage
    }

    public interface InterfaceCommand {
        void execute();
    }

    private static final String EVENT_CLICK = "onClick";
    private static final String EVENT_BALANCE_SET = "onBalanceSet";

    private final RadioButton mRadioButton;
    private final TextView mRadioLabel;
    private final EditText mEditText;
    private final TextView mBalanceDetailLabel;

    private final Map<String, List<InterfaceCommand>> mCommands = new HashMap<>();
    private final List<RadioBalanceView> mLinkedViews = new ArrayList<>();

    private InputMode mInputMode = InputMode.Currency;
    private String mCurrencyCode = "";
    private double mBalance = 0;
    private boolean mIsChoiceEnabled = true;

    public RadioBalanceView(Context context) {
        this(context, null);
    }

    public RadioBalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mRadioButton = new RadioButton(context);
        // The whole row handles the click, so the button only shows the state.
        mRadioButton.setClickable(false);
        mRadioButton.setFocusable(false);
        addView(mRadioButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRadioLabel = new TextView(context);
        mRadioLabel.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        texts.addView(mRadioLabel);

        mBalanceDetailLabel = new TextView(context);
        mBalanceDetailLabel.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        texts.addView(mBalanceDetailLabel);

        mEditText = new EditText(context);
        mEditText.setGravity(Gravity.END);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        // A tap on the field counts as a click on the choice; the field still handles the tap.
        mEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
                onChoiceClicked();
            return false;
        });
        addView(mEditText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> onChoiceClicked());
    }

    public CompoundButton getRadioButton() {
        return mRadioButton;
    }

    public TextView getRadioLabel() {
        return mRadioLabel;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public TextView getBalanceDetailLabel() {
        return mBalanceDetailLabel;
    }

    public boolean getButtonChecked() {
        return mRadioButton.isChecked();
    }

    public void setText(String text) {
        mRadioLabel.setText(text);
    }

    public void setPlaceholder(String placeholder) {
        mEditText.setHint(placeholder);
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode == null ? "" : currencyCode;
    }

    public void setInputMode(InputMode inputMode) {
        mInputMode = inputMode;
    }

    public void setBalanceEditable(boolean editable) {
        mEditText.setFocusable(editable);
        mEditText.setFocusableInTouchMode(editable);
        mEditText.setCursorVisible(editable);
    }

    /** Stores the amount and shows it in the field, formatted in the currency. */
    public void setBalance(double balance) {
        mBalance = balance;
        mEditText.setText(Formatter.getCurrencyFormatter(mCurrencyCode).format(balance));
    }

    /** The amount in the field, or the one set last when the field holds none or still shows it. */
    public double getBalance() {
        String text = mEditText.getText().toString();
        if (text.trim().isEmpty() || text.equals(Formatter.getCurrencyFormatter(mCurrencyCode).format(mBalance)))
            return mBalance;
        return parseNumber(text);
    }

    /** The percentage typed in the field, e.g. 25.5 for "25.50%". */
    public double getPercentage() {
        return parseNumber(mEditText.getText().toString());
    }

    /**
     * Only the input and the click's checking are affected; clicks still run the click commands.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mIsChoiceEnabled = enabled;
        mRadioButton.setEnabled(enabled);
        mRadioLabel.setEnabled(enabled);
    }

    public void linkView(RadioBalanceView view) {
        if (view == null || view == this)
            return;
        if (!mLinkedViews.contains(view))
            mLinkedViews.add(view);
        if (!view.mLinkedViews.contains(this))
            view.mLinkedViews.add(this);
    }

    public void addOnClickEvent(InterfaceCommand command) {
        addCommand(EVENT_CLICK, command);
    }

    public void addOnBalanceSetEvent(InterfaceCommand command) {
        addCommand(EVENT_BALANCE_SET, command);
    }

    public void executeCommandForEvent(String event) {
        List<InterfaceCommand> commands = mCommands.get(event);
        if (commands == null)
            return;
        for (InterfaceCommand command : new ArrayList<>(commands))
            command.execute();
    }

    private void addCommand(String event, InterfaceCommand command) {
        if (command == null)
            return;
        List<InterfaceCommand> commands = mCommands.get(event);
        if (commands == null) {
            commands = new ArrayList<>();
            mCommands.put(event, commands);
        }
        commands.add(command);
    }

    private void onChoiceClicked() {
        if (mIsChoiceEnabled) {
            // Links are followed through, so every view joined directly or indirectly is one group.
            List<RadioBalanceView> group = new ArrayList<>();
            group.add(this);
            for (int i = 0; i < group.size(); i++) {
                for (RadioBalanceView view : group.get(i).mLinkedViews) {
                    if (!group.contains(view))
                        group.add(view);
                }
            }
            for (RadioBalanceView view : group)
                view.mRadioButton.setChecked(view == this);
        }
        executeCommandForEvent(EVENT_CLICK);
    }

    /**
     * Reads a number from formatted text ("$1,250.50", "1.250,50 €", "25.50%"): a '.' or ','
     * followed by at most two digits at the end is the decimal separator, the others group digits.
     */
    private static double parseNumber(String text) {
        String number = text.replaceAll("[^0-9.,]", "");
        if (number.isEmpty())
            return 0;
        int separator = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        try {
            if (separator >= 0 && number.length() - separator - 1 <= 2) {
                String whole = number.substring(0, separator).replaceAll("[.,]", "");
                String fraction = number.substring(separator + 1);
                return Double.parseDouble((whole.isEmpty() ? "0" : whole) + "." + (fraction.isEmpty() ? "0" : fraction));
            }
            return Double.parseDouble(number.replaceAll("[.,]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
